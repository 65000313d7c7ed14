package com.gartetra.vocalfeel.billing.localdb

/* A product of the store: its sku, its price as the store shows it, and the store's JSON of it */
class AugmentedSkuDetails(val sku: String, val price: String, val originalJson: String)
