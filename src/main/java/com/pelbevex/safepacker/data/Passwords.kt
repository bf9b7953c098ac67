/*
 * Keeps a Compose-observable list of named passwords and mirrors it into a private
 * SharedPreferences file as a single JSON array string. load replaces the list from storage. Each
 * mutator checks its input, changes the list in memory, and then calls save, which rewrites the
 * whole array. The list stays empty until load runs.
 */
package com.pelbevex.safepacker.data

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import org.json.JSONArray
import org.json.JSONObject

/**
 * 已保存密码库。
 * 持久化到独立 SharedPreferences([PREFS]),JSON 数组 `[{name,password},...]`,每次修改即保存。
 */
class Passwords(context: Context) {

    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    val entries = mutableStateListOf<PasswordEntry>()

    val count: Int get() = entries.size

    /** 从 SharedPreferences 载入全部密码。 */
    fun load() {
        entries.clear()
        val raw = prefs.getString(KEY, null) ?: return
        // If the stored text does not parse, load returns quietly and leaves the list empty.
        val arr = try { JSONArray(raw) } catch (e: Exception) { return }
        for (i in 0 until arr.length()) {
            // Array elements that are not objects are skipped, and a missing field becomes "".
            val o = arr.optJSONObject(i) ?: continue
            entries.add(
                PasswordEntry(name = o.optString("name", ""), password = o.optString("password", ""))
            )
        }
    }

    fun save() {
        val arr = JSONArray()
        for (e in entries) {
            arr.put(JSONObject().apply {
                put("name", e.name)
                put("password", e.password)
            })
        }
        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    /** 新增一条密码(名称 + 密码均非空)。 */
    fun addPassword(name: String, password: String) {
        // The name must contain a non-space character, but a password of only spaces is accepted.
        // The name is trimmed and the password is stored exactly as typed.
        if (name.isBlank() || password.isEmpty()) return
        entries.add(PasswordEntry(name = name.trim(), password = password))
        save()
    }

    /** 删除指定下标的一条密码。 */
    fun removePassword(index: Int) {
        if (index !in entries.indices) return
        entries.removeAt(index)
        save()
    }

    /** 调整顺序:把下标 from 处的密码移到 to。 */
    fun movePassword(from: Int, to: Int) {
        if (from !in entries.indices || to !in entries.indices) return
        val e = entries.removeAt(from)
        // to is an index into the list after the removal. For example, [A,B,C] with move(0,2)
        // becomes [B,C,A].
        entries.add(to, e)
        save()
    }

    private companion object {
        const val PREFS = "safepacker_userdata"
        const val KEY = "passwords"
    }
}
