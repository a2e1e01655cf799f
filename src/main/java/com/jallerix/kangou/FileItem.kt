/*
 * Holds one listing entry's name, size, directory flag and mtime text.
 */
package com.jallerix.kangou

data class FileItem(val name: String, val size: Long, val dir: Boolean, val mtime: String)
