package com.jallerix.kangou

import java.util.concurrent.CompletableFuture

// A host key awaiting the user's decision; [answer] completes with it.
class HostKeyPrompt(val host: String, val fingerprint: String, val previous: String, val answer: CompletableFuture<Boolean>)
