/* Stands in for Amazon In-App Purchasing's ProductDataResponse (not served); the app reads nothing from it. */
package com.amazon.device.iap.model;

public class ProductDataResponse {
}
