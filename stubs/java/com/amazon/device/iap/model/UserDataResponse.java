/* Stands in for Amazon In-App Purchasing's UserDataResponse (not served); the app reads nothing from it. */
package com.amazon.device.iap.model;

public class UserDataResponse {
}
