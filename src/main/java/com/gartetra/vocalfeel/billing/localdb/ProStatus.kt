package com.gartetra.vocalfeel.billing.localdb

/* Whether the user is entitled to the pro features */
class ProStatus(val entitled: Boolean)
