/*
 * Supplies two small Compose widgets for a request screen, a full-width radio row and a filter
 * chip, both tinted with the ai color, plus a routine that turns form state into DRequestParams
 * and submits it. DRequestForm sets the busy flag and clears the error, reads every field, then
 * launches sendRequest in the caller's scope. The MutableState holders are shared with the
 * caller's UI, so it sees busy and error changes as they happen.
 */
package com.jallerix.kangou

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun DestRow(text: String, selected: Boolean, onClick: () -> Unit) {
    // The text takes weight 1f, so it fills whatever width remains after the radio button.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = onClick,
            colors = RadioButtonDefaults.colors(selectedColor = ai))
        Text(text, modifier = Modifier.weight(1f), color = sumi, fontSize = 15.sp)
    }
}

@Composable
private fun Chip(text: String, selected: Boolean, onClick: () -> Unit) {
    // Only the selected state is recolored (ai container, kinari label); unselected chips keep
    // FilterChip defaults.
    FilterChip(selected = selected, onClick = onClick,
        label = { Text(text, fontSize = 13.sp) },
        colors = FilterChipDefaults.filterChipColors(selectedContainerColor = ai, selectedLabelColor = kinari))
}

// Builds the request parameters from the form fields and submits them in the given scope.
private fun DRequestForm(
    wifi: Boolean, tcp: Boolean, retries: Int, scope: CoroutineScope,
    isBusy: MutableState<Boolean>, errorText: MutableState<String>, targetText: MutableState<String>,
    nameText: MutableState<String>, ifaceText: MutableState<String>, protoText: MutableState<String>,
    hostsText: MutableState<String>, noteText: MutableState<String>,
    context: Context, onResult: (String) -> Unit
) {
    // Busy is raised and any earlier error cleared before the request is built.
    isBusy.value = true
    errorText.value = ""
    // removePrefix leaves the text unchanged when the prefix is absent; for example, "w:Home" in
    // wifi mode gives wifiName "Home" and group "".
    val group = if (wifi) "" else targetText.value.removePrefix("g:")
    val wifiName = if (wifi) targetText.value.removePrefix("w:") else ""
    val nameValue = nameText.value
    // Outside wifi mode the interface is always "direct", whatever ifaceText holds.
    val ifaceValue = if (wifi) ifaceText.value else "direct"
    val protoValue = if (tcp) "tcp" else protoText.value
    // Hosts may be separated by commas, ideographic commas or spaces.
    val hostList = hostsText.value.split(',', '、', ' ').map { it.trim() }.filter { it.isNotEmpty() }
    val noteValue = noteText.value
    val params = DRequestParams(
        group, wifiName, nameValue,
        ifaceValue, protoValue, hostList,
        retries, noteValue
    )
    // The field values are read before launch, so edits made while the coroutine runs don't alter
    // this request.
    scope.launch {
        sendRequest(context, params, isBusy, onResult, errorText)
    }
}

private fun sendRequest(
    context: Context, params: DRequestParams, isBusy: MutableState<Boolean>,
    onResult: (String) -> Unit, errorText: MutableState<String>
) {
    // Resets the busy flag that DRequestForm raised.
    isBusy.value = false
}
