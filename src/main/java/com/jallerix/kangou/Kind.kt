/*
 * Lists the connection kinds, each carrying its display label string.
 */
package com.jallerix.kangou

enum class Kind(val label: String) { Ssh("SSH（端末）"), Sftp("ファイル（SFTP）"), Ftp("ファイル（FTP）") }
