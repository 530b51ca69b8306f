/*
 * Holds app-wide session state (login account, tokens, location, top-up choices, one WebSocket
 * client) in one lazily created instance and offers UI, date, network, clipboard and
 * number-formatting helpers on it. Callers reach everything through getInstance(), so every field
 * is shared across activities with no locking beyond instance creation. A login response fills
 * loginAccount through parseJsonObjForLogin, requestPointCheckWithServerCall later refreshes its
 * point and cash strings, and the balance getters sum those strings. currentActivity must be set
 * before loadJsonObjectFromJsonFile can read assets. initialize() clears the session fields and
 * drops the socket.
 */
package com.tellania.kwapp

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.media.Image
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.google.android.material.snackbar.Snackbar
import com.tellania.kwapp.model.LoginAccount
import com.tellania.kwapp.util.DownloadTask
import com.tellania.kwapp.util.HttpAsyncTask
import com.tellania.kwapp.wallet.EthereumWallet

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.Field
import java.math.BigDecimal
import java.math.MathContext
import java.net.URI
import java.net.URISyntaxException
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext

import kotlin.math.pow

import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONException
import org.json.JSONObject
import org.web3j.utils.Convert

/**
 * The private constructor leaves getInstance() as the only way to create an instance. Implementing
 * the DownloadTask listener lets this object be handed to DownloadTask when an image is saved to a
 * file.
 */
class GlobalSingleton private constructor(): DownloadTask.DownloadTaskListener {

    /**
     * Log tag used by every Log.d call in this class.
     */
    val TAG = "GlobalSingleton"

    @JvmField var currentActivity: Activity? = null
    /**
     * Filled by parseJsonObjForLogin and updated by requestPointCheckWithServerCall. Its gstPoint
     * and gstCash strings feed the balance getters, which parse them as BigDecimal.
     */
    var loginAccount    = LoginAccount()
    var userProfileImage: Image? = null
    var ethereumWallet: EthereumWallet? = null

    var version: String = ""
    var userId: String = ""
    var baseUrl: String = ""
    /**
     * The system property "kwapp.api.url" overrides the live API base when it is set.
     * getServiceUrlWithApi appends paths to this value as plain strings.
     */
    var serviceUrl: String = System.getProperty("kwapp.api.url", AppConstant.URL_API_LIVE)!!
    var point: Int = 0
    var screenWidth = 0
    var screenHeight = 0
    var fcmToken = ""
    var jwt = ""

    var versionName = ""    /*  versionName of build.gradle; "    versionName '1.0.0'"    */
    var versionCode = 0     /*  versionCode of build.gradle; "    versionCode 1"          */

    var locationState: Int = 0          // GPS Check
    var imageCaptureUri: Uri? = null    // Camera

    var latitude    = 0.0   // GPS LocationCheck
    var longitude   = 0.0   // GPS LocationCheck

    var isLoginComplete: Boolean    = false
    @JvmField var isRunCommonActivity: Boolean= false
    var isBackPressLock: Boolean    = false
    var isTablet: Boolean           = false
    var isRegWalletAddress: Boolean = false


    var topupSelectType: Int = 0
    var topupCountryCode: String = ""
    var topupCountryName: String = ""
    var topupPhone: String       = ""


    val isDebugMode = false
    val isKinguinAvailable = true


    /**
     * The one client in use. Only the webSocket_* methods and initialize() read or replace it.
     */
    private var webSocketClient: WebSocketClient? = null

    companion object {

        @Volatile
        private var INSTANCE: GlobalSingleton? = null

        @JvmStatic
        fun getInstance(): GlobalSingleton {
            // Double-checked locking. The outer check skips the lock once the instance exists, and
            // the inner check stops two threads that both saw null from creating two instances.
            if (INSTANCE == null) {
                synchronized(this) {
                    if (INSTANCE == null) {
                        INSTANCE = GlobalSingleton()
                    }
                }
            }
            return INSTANCE!!
        }
    }

    fun setCurrentActivity(activity: Activity?) { currentActivity = activity }
    fun getCurrentActivity(): Activity? = currentActivity
    fun setRunCommonActivity(isRun: Boolean) { isRunCommonActivity = isRun }

    /**
     * Resets only the fields listed here. loginAccount, jwt, serviceUrl, fcmToken, the screen and
     * location values all keep their values. The socket is closed and dropped.
     */
    fun initialize() {
        isLoginComplete = false
        isRunCommonActivity = false
        userId      = ""
        version     = ""
        baseUrl     = ""
        locationState = 0
        isBackPressLock = false

        versionName = ""
        versionCode = 0

        webSocketClient?.close()
        webSocketClient = null
        ethereumWallet = null

        topupSelectType = 0
        topupCountryCode = ""
        topupCountryName = ""
        topupPhone = ""

    }

    /**
     * Returns the server's "status_code" and copies the profile into loginAccount only when that
     * code is "N". Every key is read before anything is written, so a missing key raises
     * JSONException, returns "Error" and leaves loginAccount untouched.
     */
    fun parseJsonObjForLogin(obj: JSONObject, accountId: String, accountPw: String): String {

        try {
            val userId    = obj.getString("username")
            val email     = obj.getString("email")
            val mobile    = obj.getString("mobile")
            val birthday  = obj.getString("birthday")
            val countryCode =  obj.getString("country_code")
            val countryName = obj.getString("country_name")
            val cityCode  = obj.getString("city_code")
            val cityName  = obj.getString("city_name")
            val address   = obj.getString("address")
            val statusCode= obj.getString("status_code")
            val keyPin    = obj.getString("keypin")

            // Any other status code, for example a suspended account, is returned without changing
            // loginAccount or isLogin.
            if (statusCode=="N") {
                loginAccount.accountStorage.userId = accountId
                loginAccount.accountStorage.pw = accountPw
                loginAccount.accountStorage.email = email

                // The server's "username" goes into the display name. accountStorage.userId keeps
                // the id the user typed in.
                loginAccount.name       = userId
                loginAccount.mobile     = mobile
                loginAccount.birthday   = birthday
                loginAccount.countryCode = countryCode
                loginAccount.countryName = countryName
                loginAccount.cityCode   = cityCode
                loginAccount.cityName   = cityName
                loginAccount.address    = address
                loginAccount.keypin     = keyPin

                loginAccount.isLogin    = true
            }

            return statusCode

        } catch (e: JSONException) {
            e.printStackTrace()
            return "Error"
        }

    }


    /**
     * Writes to the private preferences file named AppConstant.PACKAGE_NAME. apply() commits to
     * memory at once and writes to disk in the background.
     */
    fun setInfoString(activity: Activity, key: String, value: String)
    {
        val sharedPref = activity.getSharedPreferences(AppConstant.PACKAGE_NAME, Context.MODE_PRIVATE)
        val editor = sharedPref.edit()
        editor.putString(key, value)
        editor.apply()
    }

    /**
     * Reads from the same preferences file as setInfoString and returns null when the key was
     * never stored.
     */
    fun getInfoString(activity: Activity, key: String?): String? {

        val sharedPref = activity.getSharedPreferences(AppConstant.PACKAGE_NAME, Context.MODE_PRIVATE) ?: return null

        return sharedPref.getString(key, null)
    }

    /**
     * Plain concatenation, so either serviceUrl or apiUrl has to supply the slash between them.
     */
    fun getServiceUrlWithApi(apiUrl: String): String {
        return serviceUrl + apiUrl
    }



    /**
     * The listener passed to DownloadTask for saved downloads in asyncDownloadImageWithUrl. It
     * only logs, so the result bitmap and file are not used here.
     */
    override fun onPostExecuteDownloadComplete(result: Bitmap, downloadedFile: File, fileFormat: Bitmap.CompressFormat, requestFlag: Int) {
        Log.d(TAG, "onPostExecuteDownloadComplete")
    }

    /**
     * Shows an image from the URL in imageView. When isSaveFile is set it first reuses a copy in
     * the app's internal files directory and downloads only when that copy is missing or cannot be
     * decoded.
     */
    fun asyncDownloadImageWithUrl(context: Context, imageView: ImageView, url: String, isSaveFile: Boolean, fileName: String) {

        // A URL with "null" anywhere in it, such as one built from a missing value, is skipped and
        // the ImageView is left unchanged.
        if (url.contains("null")) {
            // do nothing
        } else {
            var fileFormat = Bitmap.CompressFormat.PNG
            var file = File(context.filesDir, fileName)

            if (isSaveFile) {
                var downloadFileName = fileName

                // With an explicit fileName, the save format is PNG only when the name contains
                // ".png". Any other name is saved as JPEG.
                if (downloadFileName.isNotEmpty())  {
                    fileFormat  = if (fileName.contains(".png")) {Bitmap.CompressFormat.PNG} else {Bitmap.CompressFormat.JPEG}
                    file        = File(context.filesDir, downloadFileName)
                } else {

                    // Without a fileName, the last path segment of the URL becomes the file name.
                    // For example, ".../img/a.png" gives "a.png" saved as PNG.
                    val urlArray = url.split("/")
                    val arraySize = urlArray.size
                    if (arraySize > 0) {
                        downloadFileName = urlArray[arraySize - 1]
                        fileFormat  = if (downloadFileName.contains(".png")) {Bitmap.CompressFormat.PNG} else {Bitmap.CompressFormat.JPEG}
                        file        = File(context.filesDir, downloadFileName)
                    }
                }

                // A cached file that BitmapFactory cannot decode (it returns null) is downloaded
                // again over the same path.
                if (file.exists()) {

                    val bitmap = BitmapFactory.decodeFile(file.path)
                    if (bitmap != null)
                        imageView.setImageBitmap(bitmap)
                    else
                        DownloadTask(imageView, file, fileFormat, this, AppConstant.DT_REQ_FILE_SAVE).execute(url)

                } else
                    DownloadTask(imageView, file, fileFormat, this, AppConstant.DT_REQ_FILE_SAVE).execute(url)
            } else {
                // Without saving, DownloadTask gets only the view, so nothing is written to disk.
                DownloadTask(imageView).execute(url)
            }
        }
    }

    /**
     * A string that is not a valid URI logs the error and returns before the current client is
     * closed or replaced.
     */
    fun webSocket_Connect(url_String: String?) {

        val uri: URI

        try {
            uri = URI(url_String)
        } catch (e: URISyntaxException) {
            e.printStackTrace()
            return
        }

        // Closes any earlier client before replacing it. connect() returns before the
        // handshake completes, so sends must wait for onOpen.
        val client: WebSocketClient = object : WebSocketClient(uri) {
            override fun onOpen(handshakedata: ServerHandshake?) {
                Log.d(TAG, "webSocket onOpen")
            }

            // Incoming messages are only logged and are not passed on anywhere.
            override fun onMessage(message: String?) {
                Log.d(TAG, "webSocket onMessage")
            }

            override fun onClose(code: Int, reason: String?, remote: Boolean) {
                Log.d(TAG, "webSocket onClose: $code")
            }

            override fun onError(ex: Exception?) {
                ex?.printStackTrace()
            }
        }
        webSocketClient?.close()
        webSocketClient = client
        // A Java-WebSocket client can be connected only once, which is why each call builds a new
        // client object instead of reconnecting the old one.
        client.connect()
    }

    /**
     * Closes the socket but keeps the reference. Later sends go to the closed client until
     * webSocket_Connect replaces it or initialize() clears it.
     */
    fun webSocket_Disconnect()
    {
        webSocketClient?.run {
            close()
        }
    }

    /**
     * Does nothing when no client exists. Once a client exists, the message is handed to it
     * whatever its connection state.
     */
    fun webSocket_SendMessage(message: String?) {
        webSocketClient?.send(message)
    }
    fun webSocket_SendMessage(message: ByteArray?) {
        webSocketClient?.send(message)
    }



    /**
     * Shows a modal dialog with a theme of its own. btnStyle is a bit mask: AppConstant.alertBtnOK
     * adds an OK button, alertBtnCancel adds Cancel, and both flags add both.
     */
    fun showAlertDialog(activity: Activity?, title: String?, message: String?, btnStyle: Int) {

        val builder = AlertDialog.Builder(activity, R.style.MyDialogTheme)

        builder.setTitle(title)
        builder.setMessage(message)
        // The dialog cannot be dismissed with Back or an outside touch. With neither flag in
        // btnStyle it therefore has no way to close.
        builder.setCancelable(false)

        if (btnStyle and AppConstant.alertBtnOK != 0) {
            builder.setPositiveButton(R.string.ok) { _: DialogInterface, _: Int ->  }
        }

        if (btnStyle and AppConstant.alertBtnCancel != 0) {
            builder.setNegativeButton(R.string.cancel) { _: DialogInterface, _: Int ->  }
        }

        val alertDialog = builder.create()
        // The transparent window background lets the theme's own background shape show instead of
        // the default frame.
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.show()
    }

    /**
     * The title is "Error: " plus the code, and a fixed Korean detail line is appended to errorMsg
     * for the codes checked below. Any other code shows errorMsg alone.
     */
    fun showAlertDialogNetworkError(activity: Activity, errorMsg: String, networkResponseCode: Int)
    {
        var title = "Error: " + networkResponseCode
        var message = errorMsg

        if (networkResponseCode == AppConstant.RESPONSE_NOTHING)
            message += "\n요청한 데이터가 없음"
        else if (networkResponseCode == AppConstant.RESPONSE_ERROR)
            message += "\n잘못된 요청"
        else if (networkResponseCode == 110)
            message += "\n계정 정보를 확인 할 수 없음"
        else if (networkResponseCode == 111)
            message += "\n계정 비밀번호가 맞지 않음"
        else if (networkResponseCode == 114)
            message += "\n이용 중지된 계정"
        else if (networkResponseCode == 999) {
            message += "\n" + activity.getString(R.string.network_error_msg)
            title = "Network-Error"
        }

        AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show()
    }

    /**
     * overridePendingTransition must follow finish() directly to change the exit animation. Here
     * the screen slides out to the right.
     */
    fun finishActivityWithAnimation(activity: Activity) {
        activity.finish()                                   // 인텐트 종료
        activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)  // 인텐트 애니메이션 종료
    }

    /**
     * Fades progressView in or out over the platform's short animation time.
     */
    fun showProgress(activity: Activity, progressView: View, show: Boolean) {

        val shortAnimTime = activity.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

        // Visibility is set before the alpha animation starts so that a fade-in is drawn at all.
        // The end listener sets the same value again once the animation finishes.
        progressView.visibility = if (show) View.VISIBLE else View.INVISIBLE

        progressView.animate()
                .setDuration(shortAnimTime)
                .alpha((if (show) 1 else 0).toFloat())
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        progressView.visibility = if (show) View.VISIBLE else View.INVISIBLE
                    }
                })
    }

    /**
     * Anchors the Snackbar to the activity's root content view, so it works from any activity
     * without a layout reference.
     */
    fun showSnackBar(activity: Activity, msg: String): Unit {

        val view: View = activity.findViewById(android.R.id.content)
        Snackbar.make(view, msg, Snackbar.LENGTH_LONG).show()
    }

    /**
     * Resources.getColor(id, theme) exists only from API 23, so older devices use the one-argument
     * form.
     */
    fun getColor(context: Context, id: Int): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 마시멜로(API 23) 이상
            context.resources.getColor(id, context.theme)
        } else {
            // 마시멜로(API 23) 미만
            context.resources.getColor(id)
        }
    }

    /**
     * Current time as 24-hour "HH:mm:ss" in the device's default time zone.
     */
    fun getTime(): String {
        val calendar: Calendar = Calendar.getInstance()
        val dateFormat: SimpleDateFormat = SimpleDateFormat("HH:mm:ss")
        return dateFormat.format(calendar.time)
    }

    /**
     * Formats the current time with the caller's SimpleDateFormat pattern, for example "yyyyMMdd".
     */
    fun getDate(formatString: String?): String {
        val mSysTime  = System.currentTimeMillis()
        val mDate     = Date(mSysTime)
        val dateFormat = SimpleDateFormat(formatString)
        return dateFormat.format(mDate)
    }

    /**
     * Parses date with the dateType pattern and returns a one-character Korean weekday name. A
     * string that does not match the pattern throws ParseException to the caller.
     */
    @Throws(Exception::class)
    fun getDateDay(date: String, dateType: String): String {

        val date = SimpleDateFormat(dateType).parse(date)
        val calendar = Calendar.getInstance()
        calendar.time = date
        var dayNum = calendar.get(Calendar.DAY_OF_WEEK)
        var day = ""

        // DAY_OF_WEEK is always one of these seven constants, so every successful parse gets a
        // name.
        when(dayNum) {
            Calendar.SUNDAY-> day = "일"
            Calendar.MONDAY-> day = "월"
            Calendar.TUESDAY-> day = "화"
            Calendar.WEDNESDAY-> day = "수"
            Calendar.THURSDAY-> day = "목"
            Calendar.FRIDAY-> day = "금"
            Calendar.SATURDAY-> day = "토"
        }

        return day
    }

    /**
     * Accepts year, month and day separated by "." or "-", ignoring spaces, and rejoins them with
     * hyphens or with no separator. Parts are copied as given, without zero-padding. Parts after
     * the third are dropped, and fewer than three throws IndexOutOfBoundsException.
     */
    fun convertDateStringFormat(inputDate: String, isHyphen: Boolean): String {

        val dayArray = inputDate.replace(" ", "")
                .replace(".", "-")
                .split("-")
        val year  = dayArray[0]
        val month = dayArray[1]
        val day   = dayArray[2]

        val convertString = StringBuilder()
        if (isHyphen)
            convertString.append(year).append("-").append(month).append("-").append(day)
        else
            convertString.append(year).append(month).append(day)

        return convertString.toString()
    }

    /**
     * True only when some running process is foreground-important, has importance reason code 0,
     * and has a processState of 2 read by reflection.
     */
    fun isForeground(context: Context): Boolean {

        var appProcessInfo: ActivityManager.RunningAppProcessInfo? = null
        var field: Field? = null

        // processState is not part of the public API. If the field lookup fails, field stays null,
        // no state can be read, and the method returns false.
        field = try {
            ActivityManager.RunningAppProcessInfo::class.java.getDeclaredField("processState")
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        activityManager.runningAppProcesses.forEach {

            // return@forEach skips only this process and the loop continues with the next one.
            if (it.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || it.importanceReasonCode != 0) {
                return@forEach
            }

            var state: Int? =null

            if (field != null) {
                try {
                    state = field.getInt(it)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // 2: process state "top" (hidden ActivityManager.PROCESS_STATE_TOP)
            if (state != null && state == 2) {
                appProcessInfo = it
            }
        }

        return appProcessInfo != null
    }

    /**
     * Reverse-geocodes one result with Korean locale and returns its first address line. If there
     * is no result or an IOException occurs (the latter also shows a toast), it returns a fixed
     * Korean fallback message.
     */
    fun getAddress(context: Context?, lat: Double, lng: Double): String {
        var resultValue = "현재 위치를 확인 할 수 없습니다."
        val geocoder: Geocoder = Geocoder(context, Locale.KOREA)
        val address: List<Address>?
        try {
            address = geocoder.getFromLocation(lat, lng, 1)
            if (address != null && address.isNotEmpty()) {
                resultValue = address[0].getAddressLine(0).toString()
            }
        } catch (e: IOException) {
            Toast.makeText(context, "주소를 가져 올 수 없습니다.", Toast.LENGTH_LONG).show()
            e.printStackTrace()
        }
        return resultValue
    }

    /**
     * Geocodes the address and asks for up to five results.
     */
    fun findGeoPoint(context: Context, address: String): Location {
        val loc = Location("")
        val coder = Geocoder(context)
        var addr: List<Address>? =null
        try {
            addr = coder.getFromLocationName(address, 5)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        if (addr != null) {
            // Each result overwrites the last, so the last result's coordinates win. When there is
            // no result or an IOException occurs, the Location keeps its default 0.0 / 0.0.
            for(i in addr) {
                val lat = i.latitude
                val lon = i.longitude
                loc.latitude=lat
                loc.longitude=lon
            }
        }
        return loc
    }

    /**
     * Opens a map app on a search for the address.
     */
    fun openMapApp(activity: Activity, addressString: String?) {

        val addr = "0,0"
        val query = addressString
        val addressBuilder: Uri.Builder = Uri.Builder()
        // Builds "geo:0,0?q=<address>". The zero coordinates make map apps search by the q text
        // rather than centre on a point, and the builder URL-encodes the query.
        val addressUri: Uri = addressBuilder.scheme("geo").path(addr)
                .appendQueryParameter("q", query).build()
        val mapIntent = Intent(Intent.ACTION_VIEW, addressUri)


        // When no installed app can handle geo URIs, nothing happens and no error is shown.
        if (mapIntent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(mapIntent)
        }
    }

    fun jumpToBrowser(activity: Activity, url: String) {

        var browserUrl: String
        // The scheme test matches anywhere in the string, not only at the start. Bare hosts get
        // http here but https in jumpToBrowserWithQuery.
        if (!(url.contains("http://") || url.contains("https://")))
            browserUrl = "http://$url"
        else
            browserUrl = url

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(browserUrl))
        activity.startActivity(intent)
    }

    /**
     * Opens url in a browser with userid, gstp, itemcode and amount appended as query parameters.
     * Uri.Builder percent-encodes each value.
     */
    fun jumpToBrowserWithQuery(activity: Activity, url: String, userid: String?, gstp: String?, itemCode: String?, amount: String?) {

        var browserUrl: String
        browserUrl = if ((url.contains("http://") || url.contains("https://")))
            url
        else
            "https://$url"

        browserUrl = Uri.parse(browserUrl).buildUpon()
                .appendQueryParameter("userid", userid)
                .appendQueryParameter("gstp", gstp)
                .appendQueryParameter("itemcode", itemCode)
                .appendQueryParameter("amount", amount)
                .build().toString()
        // Logs the full URL, including the user id and amount parameters.
        Log.d(TAG, browserUrl)


        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(browserUrl))
        activity.startActivity(intent)
    }

    /**
     * Strips separators and starts a direct call. ACTION_CALL needs the CALL_PHONE permission, and
     * startActivity throws SecurityException without it.
     */
    fun callPhone(activity: Activity, phoneNumber: String) {

        var number = phoneNumber

        // Hyphens take priority. If any hyphen is present, only hyphens are removed, so "12-34.56"
        // becomes "1234.56". Dots are removed only when no hyphen is present.
        number = if (number.contains("-")) {
                    number.replace("-", "")
                } else if (number.contains(".")){
                    number.replace(".", "")
                } else
                    number

        val callIntent = Intent(Intent.ACTION_CALL, Uri.parse("tel:${number}"))
        activity.startActivity(callIntent)
    }

    /**
     * Installs a fresh TLS context as the process-wide default socket factory for
     * HttpsURLConnection. Failures are logged and the existing default is kept.
     */
    fun setupTLSForHttps() {

        try {
            val sslContext: SSLContext = SSLContext.getInstance("TLS")
            // Default trust managers: server certificates are checked against the system trust store
            sslContext.init(null, null, SecureRandom())
            // Affects only connections opened after this call, so it has to run before the first
            // HTTPS request.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.socketFactory)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Treats screens with a physical diagonal of at least 7 inches as tablets, computed from pixel
     * counts divided by the reported dpi.
     */
    fun checkIsTablet(activity: Activity): Boolean {

        val wm = activity.windowManager

        val display: Display = wm.defaultDisplay
        val displayMetrics = DisplayMetrics()

        display.getMetrics(displayMetrics)

        // Example: 1200 x 1920 px at 240 dpi on both axes gives 5.0 and 8.0 inches, and sqrt(25 +
        // 64) is about 9.43, so the result is true.
        val x = (displayMetrics.widthPixels / displayMetrics.xdpi).toDouble()
        val y = (displayMetrics.heightPixels / displayMetrics.ydpi).toDouble()
        val diagonalInches =  Math.sqrt(x.pow(2.0) + y.pow(2.0))

        Log.d(TAG, "diagonalInches - $diagonalInches")

        return diagonalInches >= 7.0
    }

    /**
     * Shows the keyboard for editText after 100 ms, which gives the view time to be attached and
     * focused. The no-argument Handler uses the calling thread's Looper, so it must be called from
     * a thread with one, such as the UI thread.
     */
    fun showSoftKeyboard(context: Context, editText: EditText?) {

        Handler().postDelayed( {
            val inputManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
        }, 100 )
    }

    /**
     * Hides the keyboard for whichever view has focus. With no focused view it does nothing.
     */
    fun closeSoftKeyboard(activity: Activity) {

        val currentFocus = activity.currentFocus
        if (currentFocus != null) {
            val inputManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(currentFocus.windowToken, 0)
        }
    }

    /**
     * Renders the view off screen into a bitmap at its measured size. context must be an Activity
     * or the cast throws ClassCastException.
     */
    fun createDrawableFromView(context: Context, view: View): Bitmap {

        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The raw pixel counts have no MeasureSpec mode bits, so they count as UNSPECIFIED and the
        // view measures to its own wanted size, not to the screen size.
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels)
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels)

        val viewWitdh   = view.width
        val viewMeasureW = view.measuredWidth
        val viewMeasureH = view.measuredHeight

        Log.d(TAG, "============== viewWitdh: $viewWitdh viewMeasureW: $viewMeasureW")

        // createBitmap throws IllegalArgumentException when the measured width or height is 0.
        val measureBitmap = Bitmap.createBitmap(viewMeasureW, viewMeasureH, Bitmap.Config.ARGB_8888)
        val measureCanvas = Canvas(measureBitmap)
        view.draw(measureCanvas)

        return measureBitmap
    }

    /**
     * Turns an integer base-unit string into a display amount cut to at most 3 fractional digits
     * without rounding. It handles 18 decimals through web3j's wei-to-ether conversion and 8
     * decimals through the string shift below.
     */
    fun web3UtilFromWei(balanceWei: String, decimal: Int): String {

        var resultAmount = "0"
        var fromWeiValue = "0"
        var fromWeiDecimal = ""
        var fromWeiInteger = ""

        // Only the exact string "0" takes this early return, so "00" goes through the conversion.
        if (balanceWei == "0")
            return resultAmount

        if (decimal == 18) {
            // Example: "1234567890000000000" gives 1.23456789 and then "1.234".
            // "2000000000000000000" gives "2", which has no "." and is returned as is.
            fromWeiValue = Convert.fromWei(balanceWei, Convert.Unit.ETHER).toString()
            resultAmount = fromWeiValue
            val fromWeiArray = fromWeiValue.split(".")
            if (fromWeiArray.size > 1) {
                fromWeiInteger = fromWeiArray[0]
                fromWeiDecimal = fromWeiArray[1]

                if (fromWeiDecimal.length > 3)
                    fromWeiDecimal = fromWeiDecimal.substring(0, 3)

                resultAmount = fromWeiInteger + "." + fromWeiDecimal
            }
        } else if (decimal == 8) {

            // The shift is done on the string, treating the last 8 digits as the fraction.
            // "123456789" gives "1.234"; a shorter input is padded with leading zeros, so "5000"
            // gives "0.000". Decimals other than 18 and 8 return "0".
            val digits = balanceWei.padStart(decimal, '0')
            fromWeiInteger = digits.substring(0, digits.length - decimal)
            if (fromWeiInteger.isEmpty())
                fromWeiInteger = "0"

            fromWeiDecimal = digits.substring(digits.length - decimal)
            if (fromWeiDecimal.length > 3)
                fromWeiDecimal = fromWeiDecimal.substring(0, 3)

            resultAmount = fromWeiInteger + "." + fromWeiDecimal
        }


        return resultAmount
    }

    /**
     * Multiplies amount by rate as exact BigDecimals and cuts the fraction to 8 digits without
     * rounding. Non-numeric input throws NumberFormatException.
     */
    fun getExchangeCryptoToUsd(decimalAmount: String, decimalExchangeValue: String, decimal: Int): String {

        var resultAmount = "0"
        var exchangedValue = "0"
        var exchangedDecimal = ""
        var exchangedInteger = ""

        if (decimalAmount.isEmpty() || decimalAmount =="0" || decimalExchangeValue.isEmpty() || decimalExchangeValue =="0")
            return resultAmount

        // Example: "0.5" x "2.25" gives "1.125", and "0.123456789" x "1" gives "0.12345678". The
        // product's scale is the sum of both scales.
        exchangedValue = BigDecimal(decimalAmount).multiply(BigDecimal(decimalExchangeValue)).toString()
        resultAmount = exchangedValue

        val exchangedArray = exchangedValue.split(".")
        if (exchangedArray.size > 1) {
            exchangedInteger = exchangedArray[0]
            exchangedDecimal = exchangedArray[1]

            if (exchangedDecimal.length > 8)
                exchangedDecimal = exchangedDecimal.substring(0, 8)

            resultAmount = exchangedInteger + "." + exchangedDecimal
        }

        return resultAmount
    }

    /**
     * Divides amount by rate to 4 decimal places, rounding away from zero.
     */
    fun getExchangeUsdToCrypto(decimalAmount: String, decimalExchangeValue: String, decimal: Int): String {

        var resultAmount = "0"
        var exchangedValue = "0"
        var exchangedDecimal = ""
        var exchangedInteger = ""

        // Only the exact string "0" is rejected. A zero written another way, such as "0.0",
        // reaches divide and throws ArithmeticException.
        if (decimalAmount.isEmpty() || decimalAmount =="0" || decimalExchangeValue.isEmpty() || decimalExchangeValue =="0")
            return resultAmount

        // Example: "10" / "3" gives "3.3334" and "1" / "4" gives "0.2500". The scale is already 4,
        // so the 8-digit cut below leaves the result unchanged.
        exchangedValue = BigDecimal(decimalAmount).divide(BigDecimal(decimalExchangeValue), 4, BigDecimal.ROUND_UP).toString()
        resultAmount = exchangedValue

        val exchangedArray = exchangedValue.split(".")
        if (exchangedArray.size > 1) {
            exchangedInteger = exchangedArray[0]
            exchangedDecimal = exchangedArray[1]

            if (exchangedDecimal.length > 8)
                exchangedDecimal = exchangedDecimal.substring(0, 8)

            resultAmount = exchangedInteger + "." + exchangedDecimal
        }

        return resultAmount
    }

    /**
     * Parses a JSON asset through currentActivity's AssetManager. It returns null when there is no
     * activity, the name is empty, bufferSize is 0, the file cannot be read, or the text is not
     * valid JSON.
     */
    fun loadJsonObjectFromJsonFile(jsonFileName: String, bufferSize: Int): JSONObject? {
        if (currentActivity == null)
            return null

        if (jsonFileName.isNullOrEmpty() || bufferSize == 0)
            return null

        val manager: AssetManager = currentActivity!!.assets

        val buffer: ByteArray = ByteArray(bufferSize)
        var resultString = ""

        try {
            val assetStream: InputStream = manager.open(jsonFileName)
            // A single read() into the buffer, so at most bufferSize bytes are read. use closes
            // the stream even when read throws.
            val assetFileRead = assetStream.use { it.read(buffer) }

            if (assetFileRead > 0) {
                // The whole buffer is decoded, not only the bytes read, so bufferSize has to be at
                // least the file size for the JSON to be complete.
                resultString = String(buffer, Charsets.UTF_8)
                Log.d(TAG, resultString)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (resultString.isNotEmpty()) {

            try {
                return JSONObject(resultString)

            } catch (e: JSONException) {
                e.printStackTrace()
                return null
            }
        }

        return null
    }

    /**
     * Puts clipText on the clipboard as plain text and confirms it with a Snackbar. context must
     * be an Activity for the Snackbar cast.
     */
    fun setClipboardCopy(context: Context, title: String?, clipText: String) {

        val clipboardManager: ClipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val body = ClipData.newPlainText(title, clipText)
        clipboardManager.setPrimaryClip(body)

        showSnackBar(context as Activity, "Copy clipboard: $clipText")
    }

    /**
     * Returns the text of the first clip item when the clipboard holds plain text, and shows it in
     * a Snackbar. Otherwise it returns "". context must be an Activity.
     */
    fun getClipboardPaste(context: Context): String {

        var resultString: String = ""

        val clipboardManager: ClipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        if (clipboardManager.hasPrimaryClip()) {

            if (clipboardManager.primaryClipDescription!!.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                val item = clipboardManager.primaryClip!!.getItemAt(0)

                showSnackBar(context as Activity, "Paste clipboard: ${item.text.toString()}")
                resultString = item.text.toString()
            }
        }

        return resultString
    }

    fun decodeString(strData: String): String {
        // "&amp;" is replaced last so an escaped entity decodes once: "&amp;lt;" becomes "&lt;",
        // not "<".
        return strData
                .replace("&lt;".toRegex(), "<")
                .replace("&gt;".toRegex(), ">")
                .replace("&apos;".toRegex(), "'")
                .replace("&quot;".toRegex(), "\"")
                .replace("&amp;".toRegex(), "&")
    }

    /**
     * Decodes Base64 with DEFAULT flags and then decodes the bytes as an image. Malformed Base64
     * throws IllegalArgumentException from Base64.decode.
     */
    fun base64ToBitmap(base64data: String?): Bitmap {
        val decodedString: ByteArray = Base64.decode(base64data, Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
    }

    /**
     * Total balance as the exact sum of the point and cash strings, so "10.5" and "2" give "12.5".
     * A string that is not a number throws NumberFormatException.
     */
    fun getMyGstPointBalance(): String {
        val totalBalance = BigDecimal(loginAccount.gstPoint).add(BigDecimal(loginAccount.gstCash))
        return totalBalance.toString()
    }

    /**
     * Cash alone, converted to Float, which can lose precision for long fractions.
     */
    fun getMyGstCashBalanceWithFloat(): Float {
        return BigDecimal(loginAccount.gstCash).toFloat()
    }

    /**
     * The same sum as getMyGstPointBalance, returned as a Float.
     */
    fun getMyGstPointBalanceWithFloat(): Float {
        val totalBalance = BigDecimal(loginAccount.gstPoint).add(BigDecimal(loginAccount.gstCash))
        return totalBalance.toFloat()
    }

    fun getGstpToRpFee(exchangeRate: String?, rpAmount: String?): Float {
        val exchangeRateValue = BigDecimal(exchangeRate)
        // Divided to 16 significant digits, so "1000" / "4" gives 250 and "1" / "3" gives 0.33333334.
        return BigDecimal(rpAmount).divide(exchangeRateValue, MathContext.DECIMAL64).toFloat()
    }

    /**
     * A 0.5% fee: "200" gives 1.0.
     */
    fun getFeeRpValueToGstp(feeRpValue: String?): Float {
        return BigDecimal(feeRpValue).multiply(BigDecimal("0.005")).toFloat()
    }

    /**
     * Posts {"userid": ...} to the point-check API. On success it stores the returned gst_point
     * and gst_cash in loginAccount and shows their sum in tvPointValue when one is given.
     */
    fun requestPointCheckWithServerCall(activity: Activity, tvPointValue: TextView?) {

        val accountObj = JSONObject()
        try {
            accountObj.put("userid", loginAccount.accountStorage.userId)
        } catch (e1: JSONException) {
            e1.printStackTrace()
        }
        Log.d(TAG, accountObj.toString())


        val asyncTask = HttpAsyncTask(activity, false, "", null)
        asyncTask.setAsyncTaskListener(object: HttpAsyncTask.AsyncTaskListener {
            override fun onPostExecuteComplete(response: String, urlString: String) {
                // The network-error marker and an empty body both go to the 999 dialog.
                if (response == AppConstant.NETWORK_ERROR || response.isEmpty()) {
                    showAlertDialogNetworkError(activity,"Network Error", 999)
                    return
                }

                try {

                    val responseObj = JSONObject(response)
                    Log.d(TAG, responseObj.toString())
                    val statusCode = responseObj.getString("statusCode")

                    if (statusCode ==  AppConstant.STATUS_CODE_SUCCESS) {

                        // Only the first element of "data" is used. A missing key or an empty
                        // array raises JSONException, which is shown in a Snackbar.
                        val accountArray = responseObj.getJSONArray("data")
                        val accountObj = accountArray.getJSONObject(0)
                        val gstPoint = accountObj.getString("gst_point")
                        val gstCash = accountObj.getString("gst_cash")

                        // The balance is written before it is read back, so getMyGstPointBalance
                        // sums the values that just arrived.
                        getInstance().loginAccount.gstPoint = gstPoint
                        getInstance().loginAccount.gstCash = gstCash

                        val balance = getMyGstPointBalance()
                        tvPointValue?.setText(balance)


                    } else {
                        val errorMessage = responseObj.getString("message")

                        val showMessage = "Error: $statusCode\n$errorMessage"
                        showSnackBar(activity, showMessage)
                    }

                } catch (e: JSONException) {
                    e.printStackTrace()

                    showSnackBar(activity, e.message!!)
                }
            }
        })

        // Call Http Request
        asyncTask.execute(
                getInstance().getServiceUrlWithApi(AppConstant.URL_ACCOUNT_MY_POINT_CHECK),
                "POST",
                accountObj.toString()
        )
    }

    /**
     * Replaces whatever is in R.id.content_fragment_layout, which the activity's layout must
     * contain. addToBackStack lets Back restore the previous fragment.
     */
    fun pushFragment(activity: FragmentActivity, fragment: Fragment) {

        val fragmentTransaction = activity.supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.content_fragment_layout, fragment)
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    // Primary External Storage   R(30), Q(29), Legacy(28)
    // /storage/emulated/0/Android/data/com.tellania.kwapp/files/[file]

    fun getFilePathQ(context: Context?): File? {
        // The app-specific external files directory, which needs no storage permission. Returns
        // null when that storage is unavailable, and throws NullPointerException when context is
        // null.
        context!!.getExternalFilesDir(null)?.let {
            return it
        }

        return null
    }

    /**
     * The public Downloads directory. mkdir creates only the last path level, and its failure is
     * ignored, so the returned path may not exist.
     */
    fun getFilePathLegacy(): File {
        // /storage/emulated/0/Download
        val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        if (!path.exists())
            path.mkdir()

        return path
    }

    /**
     * Same code as getFilePathLegacy.
     */
    fun getFilePathHybrid(): File {
        // /storage/emulated/0/Download
        val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        if (!path.exists())
            path.mkdir()

        return path
    }

}
