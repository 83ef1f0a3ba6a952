/*
 * A button labelled with the caller's sort choice opens a dropdown of five fixed options; choosing
 * one closes it and reports that string to onSelected.
 */
package com.norvito.app.ui.source

import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

@Composable fun SortMenu(selected:String, onSelected:(String)->Unit){
  // Remembered so the open state survives recomposition; only dismissing the menu or picking an
  // option resets it.
  val open = remember{mutableStateOf(false)}
    val options = listOf("Recommended","Quality","Size","Language","Seeders")
  OutlinedButton(onClick={open.value=true}) { Text("Sort \u2022 $selected") }
  DropdownMenu(expanded=open.value, onDismissRequest={open.value=false}) {
    options.forEach { opt -> DropdownMenuItem(text={Text(opt)}, onClick={open.value=false; onSelected(opt)}) }
  }
}
