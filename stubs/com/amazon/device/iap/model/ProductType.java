// Stand-in for the Amazon Appstore IAP SDK (com.amazon.device.iap), which needs the Amazon Appstore.
package com.amazon.device.iap.model;

public enum ProductType { CONSUMABLE, ENTITLED, SUBSCRIPTION }
