package com.mellelio.sdk.util

import androidx.core.content.FileProvider

/**
 * Custom FileProvider for the Ultimate Tools SDK.
 */
class UTFileProvider : FileProvider()
