package com.gartetra.vocalfeel.corelogic

/* An APK expansion file the app needs: main or patch, the app version it came with, its size */
class XAPKFile(val isMain: Boolean, val fileVersion: Int, val fileSize: Long)
