/*
 * Hosts the Flutter UI and turns habox deep links into a request for Dart to open a page. On a
 * cold start getInitialRoute passes the link as JSON inside the initial route string. While the
 * app is running, onNewIntent sends the same page and id map over the method channel set up in
 * configureFlutterEngine. The storage permission plugin serves both that channel and permission
 * results, so those calls do nothing until configureFlutterEngine has run.
 */
package com.share.file

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.window.SplashScreenView
import androidx.core.view.WindowCompat
import com.google.gson.Gson
import com.share.file.utils.filecategory.FileCategoryPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import app.permission.PermissionStoragePlugin

class MainActivity : FlutterActivity() {

    private var permissionStoragePlugin: PermissionStoragePlugin? = null

    private fun removeSplashView(view: SplashScreenView) {
        view.remove()
    }

    private fun parseOpenAppParams(intent: Intent): HashMap<String, String?>? {
        val schemeUrl = intent.data
        schemeUrl?.let {
            Log.i("OpenApp", "schemeUrl:$schemeUrl")
            if ("habox" == schemeUrl.scheme && "habox" == schemeUrl.host && 443 == schemeUrl.port) {
                Log.i("OpenApp", "go:" + schemeUrl.getQueryParameter("page"))
                return HashMap<String, String?>().apply {
                    put("page", schemeUrl.getQueryParameter("page"))
                    put("id", schemeUrl.getQueryParameter("id"))
                }
            }
        }
        return null
    }

    /**
     * 构建 initialRoute：将参数转为 JSON 后拼接到路由名。
     */
    private fun buildInitInfo(intent: Intent): String {
        val gson = Gson()
        val methodData = parseOpenAppParams(intent) ?: return ""
        val openFile = HashMap<String, String>()
        openFile["method_page"] = "home"
        openFile["method_name"] = "web_open_app"
        // method_data holds the params as a JSON string inside the outer JSON, so it is encoded
        // twice. Gson drops null values by default, so a link without id yields only page.
        val jsonData = gson.toJson(methodData)
        openFile["method_data"] = jsonData
        val openFileStr = gson.toJson(openFile)
        return "initInfo_$openFileStr"
    }

    /**
     * 收到新的 Intent 时通知 Dart 打开目标页。
     */
    private fun dispatchOpenApp(intent: Intent) {
        val methodData = parseOpenAppParams(intent) ?: return
        permissionStoragePlugin?.invokeMethod("web_open_app", methodData)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge drawing and the splash exit listener are set before super.onCreate. On
        // Android 12 and later the splash view is removed at once, with no exit animation.
        WindowCompat.setDecorFitsSystemWindows(window,false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            splashScreen.setOnExitAnimationListener { removeSplashView(it) }
        }
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.TRANSPARENT
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        dispatchOpenApp(intent)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionStoragePlugin?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        permissionStoragePlugin = PermissionStoragePlugin(this)
        super.configureFlutterEngine(flutterEngine)
        val binaryMessenger = flutterEngine.dartExecutor.binaryMessenger
        permissionStoragePlugin!!.attachToMessenger(binaryMessenger, "habox_method_channel")
        //原生侧给Flutter侧提供调用文件信息接口
        FileCategoryPlugin(this, flutterEngine.dartExecutor.binaryMessenger)
    }

    override fun getInitialRoute(): String {
        return buildInitInfo(intent)
    }
}
