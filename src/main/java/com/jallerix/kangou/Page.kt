package com.jallerix.kangou

/** 画面モデル。 */
enum class Page { Home, Setup, Terminal, Files, Keys, Requests, AddAccount }
