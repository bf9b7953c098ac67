/*
 * Supplies every UI string in Chinese or English. The language is chosen again on each read, from
 * the stored preference if it is set and from the device locale otherwise. Text properties are
 * getters that go through t or zh, and computing lang always reads langPref first. As a result,
 * any composable that shows one of these strings observes langPref and recomposes when the
 * language changes. init must run first, because until prefs is set, setLanguage changes the
 * language in memory but saves nothing.
 */
package com.pelbevex.safepacker.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

// ===================== 中英双语文案 =====================
/**
 * 双语文案。
 *
 * 语言偏好存在独立 SharedPreferences(PREFS,langPref = "zh"/"en"/"")。langPref 持有
 * Compose 可观察状态(`by mutableStateOf`):读 langPref 的 @Composable 会随其变化重组。
 * setLanguage(code) 写 langPref 并持久化。
 *
 * 有效语言 lang:若 langPref 非空则用它;否则(空,即默认)跟随系统。
 *
 * 所有文案用 getter 取值,便于随 lang 切换。Compose 中读取 Str.x 的 getter 时,
 * 若组合读到了 langPref(观察它),语言切换会触发重组。
 */
object Str {
    private const val PREFS = "safepacker_i18n"
    private const val KEY_LANG = "langPref"

    private var prefs: SharedPreferences? = null

    /** 持久化并可观察的语言偏好:""(默认) / "zh" / "en"。Compose 读之会随其变化重组。 */
    var langPref: String by mutableStateOf("")
        private set

    /** 装载语言偏好。 */
    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing stored value becomes "", which means the app follows the system language.
        langPref = prefs?.getString(KEY_LANG, "") ?: ""
    }

    /** 设置语言并持久化。code:"zh"/"en"/"" (空=跟随系统); 切换后即刻生效。 */
    fun setLanguage(code: String) {
        // The state is assigned before the write, so the UI switches even when prefs is still
        // null.
        langPref = code
        prefs?.edit()?.putString(KEY_LANG, code)?.apply()
    }

    /** 设备系统语言(当 langPref 为默认空时生效)。以 "zh" 开头 -> zh,否则 -> en。 */
    private val sysLang: String
        get() = if (Locale.getDefault().language.lowercase().startsWith("zh")) "zh" else "en"

    /** 当前生效语言: langPref 非空优先,否则按系统语言。 */
    val lang: String get() = if (langPref.isNotEmpty()) langPref else sysLang

    /**
     * zh is true only when lang is exactly "zh". A stored preference such as "fr" therefore shows
     * English text everywhere.
     */
    val zh: Boolean get() = lang == "zh"

    /** 语言选项的原生名:中文/English。 */
    val langZh = "中文"
    val langEn = "English"

    /**
     * zh is evaluated on every call, so the result follows the current language and registers the
     * langPref read for Compose.
     */
    internal fun t(zhText: String, enText: String) = if (zh) zhText else enText

    /**
     * This picks the string directly instead of calling t, with the same effect on language
     * switching.
     */
    val appName get() = if (zh) "安全打包" else "SafePacker"
    val vault get() = t("我的文件包", "My Packages")
    val unsupported get() = t("暂不支持该格式（RAR 需要额外支持）", "Unsupported format (RAR needs extra support)")
    val search get() = t("搜索", "Search")
    val emptyTitle get() = t("文件库为空", "Your library is empty")
    val emptyBody get() = t("点击下方按钮，把文件安全打包。", "Tap the button below to securely pack your files.")
    val newPackage get() = t("新建加密包", "New Encrypted Package")
    val addFromFiles get() = t("从文件选择", "Choose from Files")
    val addFromPhotos get() = t("从相册选择", "Choose from Photos")
    val decrypted get() = t("已解密", "Decrypted")
    val share get() = t("分享", "Share")
    val exportItem get() = t("导出…", "Export…")
    val del get() = t("删除", "Delete")
    val working get() = t("处理中…", "Working…")
    val packageCreated get() = t("已创建安全包", "Package created")
    val imported get() = t("已导入", "Imported")
    val tagImported get() = t("导入", "Imported")
    val tagLocal get() = t("本地", "Local")
    val passwordCopied get() = t("已复制密码", "Password copied")
    val noPasswordSaved get() = t("该文件包暂无密码", "No saved password")
    val randomCopied get() = t("随机密码已复制", "Random password copied")
    val extracted get() = t("已解压", "Extracted")
    val wrongPassword get() = t("密码错误或文件损坏", "Wrong password or corrupt file")
    val openIn get() = t("用其他应用打开…", "Open in…")

    /**
     * The count is inserted unchanged and English does not pluralize: a count of 1 gives "1
     * item(s) selected".
     */
    fun itemsSelected(count: Int) =
        if (zh) "已选择 $count 项" else "$count item(s) selected"

    val newPackageTitle get() = t("新建加密包", "New encrypted package")

    val password get() = t("密码", "Password")
    val randomPassword get() = t("随机密码", "Random password")
    val encrypt get() = t("加密", "Encrypt")
    val unlockExtract get() = t("解锁并解压", "Unlock & Extract")

    val notProtected get() = t("已解密 — 未加密保护", "Decrypted — not protected")

    val exportTitle get() = t("导出", "Export")
    val encSpk get() = t("加密 .spk", "Encrypted .spk")
    val safeCloud get() = t("可安全上传云端", "Safe for cloud")
    val decFolder get() = t("解密后的文件夹", "Decrypted folder")
    val plaintextCloud get() = t("⚠ 云端为明文", "⚠ plaintext in cloud")
    val cancel get() = t("取消", "Cancel")

    // 密码管理
    val passwords get() = t("密码管理", "Passwords")
    val addPassword get() = t("添加密码", "Add password")
    val pwdName get() = t("名称", "Name")
    val confirmPwd get() = t("确认密码", "Confirm password")
    val noPasswords get() = t("暂无已存密码", "No saved passwords")
    val useSaved get() = t("选择已存密码", "Choose saved password")
    val save get() = t("保存", "Save")
    val nameRequired get() = t("请输入名称", "Enter a name")
    val pwdRequired get() = t("请输入密码", "Enter a password")
    val pwdMismatch get() = t("两次密码不一致", "Passwords don't match")

    val deleteQ get() = t("删除", "Delete")
    /**
     * The name is inserted verbatim, inside Chinese corner quotes or inside escaped double quotes
     * in English.
     */
    fun confirmDelete(name: String) =
        if (zh) "确定删除“$name”吗？此操作不可撤销。" else "Delete \"$name\"? This cannot be undone."

    val settings get() = t("设置", "Settings")
    val clearExtracted get() = t("清除已解压文件", "Clear extracted files")
    /**
     * As in itemsSelected, the English form uses "(s)" instead of picking a singular or plural.
     */
    fun foldersCount(count: Int) = if (zh) "$count 个文件夹" else "$count folder(s)"

    val about get() = t("关于安全打包", "About SafePacker")
    val version get() = t("版本", "Version")
    val checkUpdate get() = t("检查更新", "Check for updates")
    val checkingUpdate get() = t("正在检查更新…", "Checking for updates…")
    val upToDate get() = t("已是最新版本", "You're up to date")
    /**
     * The version text is inserted as given, with no formatting or prefix added.
     */
    fun updateFound(version: String) = if (zh) "发现新版本 $version" else "New version $version available"
    val updateNow get() = t("更新", "Update")
    val later get() = t("稍后", "Later")
    val downloadingUpdate get() = t("正在下载更新…", "Downloading update…")
    val downloadFailed get() = t("下载失败，请稍后重试", "Download failed, please try again later")
    val language get() = t("语言", "Language")
    val langAuto get() = t("跟随系统", "Automatic")
    // 开源许可与致谢
    val acknowledgements get() = t("开源许可与致谢", "Open-Source Licenses")
    /**
     * The t call evaluates both literals but returns only the text for the current language.
     */
    val acknowledgementsIntro get() = t(
        "安全打包使用了以下开源组件,在此向其作者致谢。RAR 仅用于解压。",
        "SafePacker is built with the following open-source components. RAR is used for extraction only.")
}
