/*
 * Lets the user manage addon manifest URLs in one settings screen, backed by the "norvito_addons"
 * preferences file. Custom URLs typed into the text field are kept in a snapshot list that is
 * loaded once from a JSON array and rewritten in full after each add or remove. The fixed bundle
 * list never joins that list; choosing a bundle only stores its URL under a separate key. The lazy
 * column shows these sections in order: header, intro text, install card, custom entries when any
 * exist, bundle cards and a closing note.
 */
package com.norvito.app.settings.addons

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvito.app.settings.components.SettingsCard
import com.norvito.app.settings.components.SettingsHeader
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun AddonsScreen(
    onBackClick: () -> Unit
) {
    val context = LocalContext.current
    // Wrapped in remember so the preferences object is fetched once per composition; the custom
    // list and the selected bundle URL both live in this file under different keys.
    val sharedPrefs = remember { context.getSharedPreferences("norvito_addons", Context.MODE_PRIVATE) }
    
    // Holds the text field contents; it is cleared only after a successful install.
    var inputUrl by remember { mutableStateOf("") }
    // Built once inside remember, so later changes come only from this screen's add and remove
    // handlers; a snapshot list makes those changes recompose the custom section.
    val customAddons = remember {
        // A missing key yields "[]", so a first launch starts with an empty list.
        val jsonStr = sharedPrefs.getString("custom_addons_json", "[]") ?: "[]"
        val list = mutableStateListOf<CustomAddon>()
        // Any exception ends the loop, and entries added before it stay in the list.
        try {
            val arr = JSONArray(jsonStr)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                // The keys read here must match the ones written in saveCustomAddons; an entry
                // missing "name" loads as "Custom Addon", and one missing "manifestUrl" loads with
                // an empty URL.
                list.add(CustomAddon(obj.optString("name", "Custom Addon"), obj.optString("manifestUrl", "")))
            }
        } catch (e: Exception) {}
        list
    }

    // Built once and never changed; each entry carries a name, a manifest URL and a description
    // for its card.
    val defaultAddons = remember {
        listOf(
            DefaultAddon("MediaFusion", "https://mediafusion.elfhosted.com/manifest.json", "Multi-provider movies, TV, live streams and Debrid sources."),
            DefaultAddon("Comet", "https://comet.elfhosted.com/manifest.json", "Fast torrent & Debrid source resolver for movies and series."),
            DefaultAddon("Torrentio", "https://torrentio.strem.fun/manifest.json", "Scrapes torrent & cached Debrid streams automatically."),
            DefaultAddon("Peerflix", "https://peerflix-addon.onrender.com/manifest.json", "Extra torrent source coverage."),
            DefaultAddon("Stremz", "https://stremz.elfhosted.com/manifest.json", "Additional Stremio source fallback."),
            DefaultAddon("AIO Streams", "https://aiostreams.elfhosted.com/manifest.json", "Preinstalled bundle with best general settings.")
        )
    }

    // Serialises the whole list into a new array each time rather than patching it, so the stored
    // JSON always mirrors the current list order and contents.
    fun saveCustomAddons(addons: SnapshotStateList<CustomAddon>, sharedPrefs: SharedPreferences) {
        val arr = JSONArray()
        for (addon in addons) {
            val obj = JSONObject()
            obj.put("name", addon.name)
            obj.put("manifestUrl", addon.manifestUrl)
            arr.put(obj)
        }
        // apply() writes in the background, so the in-memory list updates first and the disk copy
        // follows.
        sharedPrefs.edit().putString("custom_addons_json", arr.toString()).apply()
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            SettingsHeader(title = "Addons", onBackClick = onBackClick)
        }

        item {
            Text(
                text = "Addons are how NorviTo finds movie streams and subtitles. Install custom links or browse one-tap addon bundles below.",
                color = Color.Gray,
                fontSize = 13.sp,
                lineHeight = 18.sp
            )
        }

        item {
            SettingsCard {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Install Addon via Manifest URL", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Text("Copy the manifest.json URL from any Stremio addon website and paste it below.", color = Color.Gray, fontSize = 13.sp, lineHeight = 18.sp)
                    OutlinedTextField(
                        value = inputUrl,
                        onValueChange = { inputUrl = it },
                        placeholder = { Text("https://addon.example/manifest.json", color = Color.DarkGray, fontSize = 13.sp) },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White,
                            unfocusedTextColor = Color.White,
                            focusedBorderColor = Color(0xFF9F2936),
                            unfocusedBorderColor = Color(0xFF2C2C35),
                            focusedContainerColor = Color(0xFF1E1E24),
                            unfocusedContainerColor = Color(0xFF18181C)
                        ),
                        shape = RoundedCornerShape(14.dp)
                    )
                    Button(
                        onClick = {
                            val url = inputUrl.trim()
                            if (url.isNotBlank() && url.startsWith("http")) {
                                // Checks run top to bottom, ignoring case, so a URL containing
                                // both "torrentio" and "comet" is named "Torrentio Custom". A URL
                                // matching none of them, added while two entries exist, becomes
                                // "Custom Addon 3".
                                val name = when {
                                    url.contains("torrentio", true) -> "Torrentio Custom"
                                    url.contains("mediafusion", true) -> "MediaFusion Custom"
                                    url.contains("comet", true) -> "Comet Custom"
                                    else -> "Custom Addon ${customAddons.size + 1}"
                                }
                                // The entry is added before saving so the saved array includes it.
                                customAddons.add(CustomAddon(name, url))
                                saveCustomAddons(customAddons, sharedPrefs)
                                inputUrl = ""
                                Toast.makeText(context, "Addon saved successfully!", Toast.LENGTH_SHORT).show()
                            } else {
                                Toast.makeText(context, "Please enter a valid HTTP/HTTPS manifest URL", Toast.LENGTH_SHORT).show()
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF9F2936))
                    ) {
                        Text("Install Addon", fontWeight = FontWeight.Bold, color = Color.White)
                    }
                }
            }
        }

        // Reading the snapshot list here makes the heading and rows appear or disappear as entries
        // are added or removed.
        if (customAddons.isNotEmpty()) {
            item {
                Text("CUSTOM INSTALLED ADDONS", color = Color.Gray, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            }
            // No key is given, so rows are identified by their position in the list.
            items(customAddons) { addon ->
                SettingsCard {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        // weight(1f) gives the name and URL the width left over after the Remove
                        // button.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(addon.name, color = Color.White, fontWeight = FontWeight.Bold)
                            // maxLines = 1 cuts a long manifest URL to a single line.
                            Text(addon.manifestUrl, color = Color.Gray, fontSize = 11.sp, maxLines = 1)
                        }
                        TextButton(
                            onClick = {
                                val index = customAddons.indexOf(addon)
                                if (index >= 0) {
                                    customAddons.removeAt(index)
                                    // The save follows the removal so the stored array drops the
                                    // entry too.
                                    saveCustomAddons(customAddons, sharedPrefs)
                                }
                            }
                        ) {
                            Text("Remove", color = Color(0xFFE53935), fontWeight = FontWeight.Bold, fontSize = 12.sp)
                        }
                    }
                }
            }
        }

        item {
            Text("ONE TAP ADDON BUNDLES", color = Color.Gray, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
        }

        items(defaultAddons) { addon ->
            val context = LocalContext.current
            SettingsCard {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(addon.name, color = Color.White, fontWeight = FontWeight.Bold)
                    Text(addon.description, color = Color.Gray, fontSize = 12.sp)
                    Button(
                        onClick = {
                            sharedPrefs.edit().putString("selected_aio_manifest_url", addon.url).apply()
                            Toast.makeText(context, "${addon.name} addon configured and selected!", Toast.LENGTH_SHORT).show()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1E1E24))
                    ) {
                        Text("Install & Use Addon", fontWeight = FontWeight.Bold, fontSize = 12.sp, color = Color(0xFFE50914))
                    }
                }
            }
        }

        item {
            Text("Note: NorviTo searches selected active Stremio-compatible addon bundles natively. Changes made to addons propagate and load new streams immediately.", color = Color.Gray, fontSize = 12.sp, lineHeight = 16.sp)
        }
    }
}
