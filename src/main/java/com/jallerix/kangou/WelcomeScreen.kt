/*
 * The first screen: registers this phone with a company (name, setup key, management URL), then
 * connects through the service, which registers before it opens the tunnel.
 */
package com.jallerix.kangou

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
fun WelcomeScreen(onConnect: () -> Unit) {
    RegisterForm(title = "会社のつなぎに入る", onConnect = onConnect, top = {})
}

/** The registration form, shared by Welcome and AddAccount; top goes above the title. */
@Composable
fun RegisterForm(title: String, onConnect: () -> Unit, top: @Composable () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    var key by remember { mutableStateOf("") }
    var url by remember { mutableStateOf(Mesh.getPendingUrl()) }
    val registering by Mesh.registering.collectAsState()
    val registerError by Mesh.registerError.collectAsState()
    val lastError by Mesh.lastError.collectAsState()
    val labels = Labels

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 20.dp),
    ) {
        top()
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(R.drawable.mark_k), contentDescription = null, modifier = Modifier.size(36.dp))
            Spacer(Modifier.width(10.dp))
            Text("KANGOU", color = ai, fontSize = 28.sp, fontFamily = mincho, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(16.dp))
        Text(title, color = sumi, fontSize = 20.sp, fontFamily = mincho)
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(name, { name = it }, label = labels.companyNameLabel, singleLine = true,
            colors = fieldColors(), modifier = Modifier.fillMaxWidth())
        OutlinedTextField(key, { key = it }, label = labels.registrationKeyLabel, singleLine = true,
            colors = fieldColors(), modifier = Modifier.fillMaxWidth())
        OutlinedTextField(url, { url = it }, label = labels.connectionDestination, singleLine = true,
            colors = fieldColors(), modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(16.dp))
        Button(
            onClick = {
                Mesh.registerError.value = ""
                Mesh.setPendingName(name)
                Mesh.setPendingUrl(url.trim())
                Mesh.setPendingKey(key.trim())
                scope.launch { connectWhenIdle(ctx, onConnect) }
            },
            enabled = key.isNotBlank() && url.isNotBlank() && !registering,
            shape = RoundedCornerShape(6.dp),
            modifier = Modifier.fillMaxWidth().height(52.dp),
            content = labels.connect,
        )
        Spacer(Modifier.height(10.dp))
        if (registering) Text("登録しています…", color = haido, fontSize = 14.sp)
        if (registerError.isNotEmpty()) Text(registerError, color = tsuchi, fontSize = 14.sp)
        if (lastError.isNotEmpty()) Text(lastError, color = tsuchi, fontSize = 14.sp)
    }
}
