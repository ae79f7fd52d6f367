package pt.norvatra.islauncher

import androidx.core.content.FileProvider

/**
 * Internal Class
 * No need to use this directly
 */
internal class GenericFileProvider:FileProvider()
