package com.gartetra.vocalfeel

import com.bumptech.glide.annotation.GlideModule

// This exists for Glide library
@GlideModule
class AppGlideModule : com.bumptech.glide.module.AppGlideModule()
