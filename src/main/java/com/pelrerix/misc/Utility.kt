/*
 * Stateless helpers for an Android app, grouped by job: bitmap transforms, input validators, date
 * parsing and formatting, unit conversion, UI messages and dialogs, and building a notification's
 * PendingIntent from JSON. A few helpers call others here. modifyOrientation reads an image's EXIF
 * orientation and then calls rotate or flip, getAgeFromDateString parses through dateFromString,
 * and convertDpToSp chains the two unit converters. The network check, device id and both
 * snackbars reach PelreRixApplication.instance, so they need the application object to be set
 * first. Nothing else is shared, and the calls need no set order.
 */
package com.pelrerix.misc

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.util.Patterns
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.exifinterface.media.ExifInterface

import com.google.android.material.snackbar.Snackbar
import com.pelrerix.HomeActivity
import com.pelrerix.R
import com.pelrerix.activity.GenericWebViewActivity
import com.pelrerix.activity.OrderDetailsActivity
import com.pelrerix.activity.PackageDetailsActivity
import com.pelrerix.activity.PaymentActivity
import com.pelrerix.activity.ReferActivity
import com.pelrerix.activity.ReportViewerActivity
import com.pelrerix.callback.DialogCallback
import com.pelrerix.model.BaseObject
import com.pelrerix.model.ReportDetails

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.regex.Matcher
import java.util.regex.Pattern

import org.json.JSONException
import org.json.JSONObject

/**
 * Being an object, this has one shared instance, but no member holds state; each call makes its
 * own formatter, Paint or random source.
 */
object Utility {
    fun rotate(bitmap: Bitmap, degrees: Float): Bitmap {
        val m = Matrix()
        // The result is a new bitmap. A 90 or 270 degree turn swaps its sides, so a 400x300 input
        // comes back 300x400.
        m.postRotate(degrees)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, m, true)
    }

    fun flip(bitmap: Bitmap, horizontal: Boolean, vertical: Boolean): Bitmap {
        val m = Matrix()
        // A factor of -1 mirrors that axis, and createBitmap shifts the mirrored pixels back to
        // positive coordinates, so the size is unchanged.
        m.preScale(if (horizontal) -1f else 1f, if (vertical) -1f else 1f)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, m, true)
    }

    fun generateRandomColor(): Int {
        val rng = SecureRandom()
        // Each channel is drawn from 0 to 149 rather than 0 to 255, which keeps the colour on the
        // dark side; Color.rgb sets alpha to 255.
        return Color.rgb(rng.nextInt(150), rng.nextInt(150), rng.nextInt(150))
    }

    fun graphStringFromDate(date: String): String{
        return date
    }

    fun md5(s: String): String {
        try {
            val digest = MessageDigest.getInstance("MD5")
            digest.update(s.toByteArray())
            val messageDigest = digest.digest()

            val hexString = StringBuilder()
            for (aMessageDigest in messageDigest) {
                // Masking with 0xFF turns the signed byte into 0 to 255 before hex conversion, so
                // byte -1 gives "ff" rather than a negative number's digits.
                var h = Integer.toHexString(0xFF and aMessageDigest.toInt())
                // A single hex digit is left-padded, so byte 10 gives "0a" and the result is
                // always two characters per digest byte, 32 in all.
                while (h.length < 2)
                    h = "0$h"
                hexString.append(h)
            }
            return hexString.toString()

        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }

        // Reached only when the MD5 algorithm is unavailable, so callers then get an empty string
        // rather than an exception.
        return ""
    }

    fun getRandomColor(context: Context) : String{
        try{
            // R.array.Colors holds colour strings; whatever is chosen is returned exactly as the
            // resource has it.
            val colors = context.resources.getStringArray(R.array.Colors)
            return colors[ SecureRandom().nextInt(colors.size - 1)]
        }
        catch(e : Exception ){
            e.printStackTrace()
        }
        // Any exception, including one thrown by nextInt for a bound that is not positive, falls
        // back to this value.
        return "ffffff"
    }

    /**
     * Maps the numeric status to the enum. Both 5 and 8 give COMPLETED, and any code not listed,
     * such as 9 or a negative value, gives OTHER.
     */
    fun getBookingStatus(status : Int): Constant.BookingStatus {
        when(status){
            3 ->{
                return Constant.BookingStatus.SUBMITTED_TO_LAB
            }
            2 ->{
                return Constant.BookingStatus.CANCELED
            }
            1 ->{
                return Constant.BookingStatus.INPROGRESS
            }
            6 ->{
                return Constant.BookingStatus.SAMPLE_COLLECTED
            }
            4 ->{
                return Constant.BookingStatus.REPORT_RECEIVED
            }
            5,8 ->{
                return Constant.BookingStatus.COMPLETED
            }
            7 ->{
                return Constant.BookingStatus.RESCHEDULED
            }
            10 ->{
                return Constant.BookingStatus.PARTIAL_COLLECTION
            }
            else ->{
                return Constant.BookingStatus.OTHER
            }

        }
    }


    fun isEmptyName(title: String?): Boolean {
        // A string of spaces is not empty, so " " counts as a name here.
        return if (title == null || title.isEmpty()) {
            true
        } else false

    }

    fun isSameLabId(labId: String?, selectedObject: BaseObject): Boolean {
        // True when labId is null, matches selectedObject.labId ignoring case, or is "0". The
        // labId comparison runs first, so a non-null labId needs a non-null selectedObject.labId,
        // even when it is "0".
        return if (labId == null || (labId.equals(selectedObject.labId!!,
                        ignoreCase = true) || labId.equals("0", ignoreCase = true))
        ) {
            true
        } else false

    }

    fun hasNetworkConnetion(): Boolean {
        // The cast to the non-null ConnectivityManager throws if the application instance is not
        // set yet.
        val cm = PelreRixApplication.instance?.getApplicationContext()?.getSystemService(
                Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        return activeNetwork != null && (activeNetwork.isConnectedOrConnecting)
    }

    fun isValidPhoneNumber(phone: String?) : Boolean{
        if(phone == null) return false
        // Accepts exactly ten digits whose first digit is 6 to 9. For example "9876543210" passes,
        // while "5876543210" and a number with a "+" prefix fail.
        return phone.matches("^[6789]\\d{9}\$".toRegex())
    }

    fun isValidName(name: String): Boolean {
        // Letters and whitespace, then at most one dot, then more letters and whitespace. "Mr. A"
        // passes, while names with digits or two dots fail. Because ^ and $ are anchored, find()
        // here must still cover the whole string.
        val exp = "^[A-Za-z\\s]+[\\.]?[A-Za-z\\s]*\$"
        val inputStr: CharSequence = name

        val pattern: Pattern = Pattern.compile(exp, Pattern.CASE_INSENSITIVE)
        val matcher: Matcher = pattern.matcher(inputStr)
        return matcher.find()
    }

    fun isValidGender(gender: String?): Boolean {
        // lowercase() in Kotlin uses the root locale, so "M" and "F" pass on any device language.
        return gender != null && (gender.lowercase() == "m" || gender.lowercase() == "f")
    }

    fun isValidEmail(email: String?): Boolean {
        if(email == null) return false
        val pattern = Patterns.EMAIL_ADDRESS
        return pattern.matcher(email).matches()
    }



    fun isValidPassword(password: String?): Boolean {
        // The only rule is a length of at least six characters of any kind.
        return password != null && !password.isEmpty() && password.length >= 6
    }

    fun isValidPincode(pin: String?): Boolean {
        // Six digits with a non-zero first digit, so "110001" passes and "010001" or a five-digit
        // code fails.
        return pin != null && Pattern.matches("^[1-9][0-9]{5}\$", pin)
    }


    fun getDeviceDensity(context: Context): Int {
        val appContext = context.applicationContext
        val metrics = appContext.resources.displayMetrics
        return metrics.densityDpi
    }

    fun compareTodayDate(selectedDate: Date): Boolean {
        var status = false
        try {
            val today = System.currentTimeMillis()
            // Compares exact instants, not calendar days, so a time earlier today already counts
            // as past.
            if (today > selectedDate.time) {
                status = true
            }
        } catch (e: Exception) {
        }

        return status
    }

    @SuppressLint("HardwareIds")
    fun getDeviceId(): String {
        // Reads the ANDROID_ID secure setting through the application's content resolver.
        return Settings.Secure.getString(PelreRixApplication.instance?.getContentResolver(),
                Settings.Secure.ANDROID_ID)
    }

    fun showSnackBar(v: View, msg: String, length: Int, text: String?, listener: View.OnClickListener?) {
        val mSnackBar = Snackbar.make(v, msg, length)
        // With a null listener the snackbar gets no usable action, even when text is given.
        mSnackBar.setAction(text, listener)
        mSnackBar.setActionTextColor(Color.RED)

        val view = mSnackBar.getView()
        // The !! throws when the application instance is not set.
        view.setBackgroundColor(PelreRixApplication.instance?.resources?.getColor(R.color.color_yellow_dark)!!)
        // R.id.snackbar_text is the material library's own message view inside the snackbar
        // layout; centring and recolouring it affects only this snackbar.
        val textView = view.findViewById<View>(R.id.snackbar_text) as TextView
        textView.gravity = Gravity.CENTER
        textView.setTextColor(Color.BLACK)
        mSnackBar.show()
    }

    fun showSnackBarForNotification(v: View, msg: String, length: Int, text: String?, intent: PendingIntent) {
        val mSnackBar = Snackbar.make(v, msg, length)
        // Tapping the action hands the PendingIntent to SnackbarActionListener, which decides how
        // it is sent.
        mSnackBar.setAction(text, SnackbarActionListener(intent))
        // Set after make(), so this 5000 ms overrides whatever length the caller passed.
        mSnackBar.setDuration(5000)
        mSnackBar.setActionTextColor(Color.RED)
        val view = mSnackBar.getView()
        view.setBackgroundColor(PelreRixApplication.instance?.resources?.getColor(R.color.color_yellow_dark)!!)
        val textView = view.findViewById<TextView>(R.id.snackbar_text)
        textView.gravity = Gravity.CENTER
        textView.setTextColor(Color.BLACK)
        mSnackBar.show()
    }

    fun showDialog(context: Context, selectedObject: BaseObject, identifier: Int, title: String, message: String, callback: DialogCallback) {

        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)
        // Both buttons get listeners carrying the same callback, object and identifier, so one
        // callback can tell the answers and the dialogs apart. show() builds and displays the
        // dialog in one step.
        builder.setMessage(message).setPositiveButton(
                android.R.string.yes,
                PositiveClickListener( callback, selectedObject, identifier)).setNegativeButton(
                android.R.string.no,
                NegativeClickListener( callback, selectedObject, identifier)).show()

    }

    private fun convertDpToPixels(dp: Float, context: Context): Int {
        val metrics = context.resources.displayMetrics
        // applyDimension multiplies by the screen density, and toInt() truncates, so 10 dp at
        // density 2.75 gives 27.5 and then 27 pixels.
        val pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics)
        return pixels.toInt()
    }

    private fun convertSpToPixels(sp: Float, context: Context): Int {
        val metrics = context.resources.displayMetrics
        // Scales by the user's font scale as well as density, so the same sp can give different
        // pixel counts on one screen.
        val pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics)
        return pixels.toInt()
    }

    /**
     * Convert Density Independent Pixels to SP
     *
     * @param context
     * @param dp      Density Independent Pixels
     * @return SP
     */
    fun convertDpToSp(dp: Float, context: Context): Int {
        // dp to pixels, then pixels to sp: dp * density / scaledDensity. For example, 16 dp with
        // density 2 and scaledDensity 2 give 16 sp. Each step truncates toward zero.
        return convertPixelsToSp(context, convertDpToPixels(dp, context).toFloat())
    }

    /**
     * Convert Pixels to SP
     *
     * @param context
     * @param px      Pixels
     * @return SP
     */
    fun convertPixelsToSp(context: Context, px: Float?): Int {
        // scaledDensity includes the font scale, so 48 px at a scaledDensity of 3 gives 16. A null
        // px throws at the !!.
        val scaledDensity = context.resources.displayMetrics.scaledDensity
        return (px!! / scaledDensity).toInt()
    }

    /**
     * Copy all data from inputStream to outputStream.
     *
     * @param input  where data has to be read from
     * @param output where data has to be write to
     */

    fun copyStream(input: InputStream, output: OutputStream) {
        // Copies in 1 KB chunks until read() returns -1. Neither stream is flushed or closed here,
        // so the caller keeps ownership of both.
        try{
            val buffer = ByteArray(1024) // Adjust if you want
            var bytesRead: Int
            bytesRead = input.read(buffer, 0, buffer.size)
            while (bytesRead != -1) {
                output.write(buffer, 0, bytesRead)
                bytesRead = input.read(buffer, 0, buffer.size)
            }
        }catch (e: Exception){
            // A failed read or write is only printed, so the caller cannot tell a partial copy
            // from a full one.
            e.printStackTrace()
        }

    }

    fun getChangeDateFormat(sourceDate: String, fromFormat: String, toFormat: String): String {
        var sourceDate = sourceDate
        try {
            // One formatter does both steps: it parses with fromFormat, then applyPattern switches
            // it to toFormat for output. For example, "yyyy-MM-dd" to "dd/MM/yyyy" reverses the
            // field order.
            val sdf = SimpleDateFormat(fromFormat, Locale.getDefault())
            val date = sdf.parse(sourceDate)
            sdf.applyPattern(toFormat)
            sourceDate = if (date != null) sdf.format(date) else ""
            return sourceDate
        } catch (e: Exception) {
            // An unparseable date or a bad pattern gives an empty string rather than an exception.
            return ""
        }

    }

    fun dateFromString(sourceDate: String, format: String): Date? {
        // This all-zero date string is treated as "no date" and returns null before any parsing.
        if (sourceDate == "0000-00-00")
            return null
        val sdf = SimpleDateFormat(format, Locale.getDefault())
        try {
            // Only ParseException is caught, so an invalid pattern string still throws
            // IllegalArgumentException to the caller.
            return sdf.parse(sourceDate)
        } catch (e: ParseException) {
            e.printStackTrace()
            return null
        }

    }

    public fun stringFromDate(sourceDate: Date?, format: String): String? {
        if (sourceDate == null)
            // A null date gives null back rather than an empty string.
            return null
        val sdf = SimpleDateFormat(format, Locale.getDefault())
        return sdf.format(sourceDate)

    }

    fun getAgeFromDateString(dob: String?, format: String): Int {
        if (dob == null)
            // A null or unparseable date of birth gives an age of 0, the same as for someone born
            // this year.
            return 0
        val dateOfBirth = Utility.dateFromString(dob, format)

        if (dateOfBirth != null) {
            val today = Calendar.getInstance()
            val todayYear = today.get(Calendar.YEAR)

            val dob = Calendar.getInstance()
            dob.time = dateOfBirth
            val birthYear = dob.get(Calendar.YEAR)

            // Calculate Age from Date, one year less while this year's birthday is still to come
            val birthdayToCome = today.get(Calendar.MONTH) < dob.get(Calendar.MONTH) ||
                    (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH) && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH))
            // For example, a birth in month 5, day 20, checked on month 5, day 10, thirty calendar
            // years later gives 30 - 1 = 29; from day 20 onward it gives 30.
            return todayYear - birthYear - (if (birthdayToCome) 1 else 0)
        }
        return 0
    }

    fun isValidDate(dateText: String, format: String): Boolean {
        var date: Date? = null


        // The dates checked are data (yyyy-MM-dd in Latin digits), so they are formatted back in
        // Latin digits whatever the device's language.
        val sdf = SimpleDateFormat(format, Locale.US)
        try {
            // The parser is lenient, so it accepts strings that are not in the exact form. A
            // string that does not come back identical after formatting is therefore rejected: day
            // 30 of month 02 rolls into the next month, and "5" for "dd" formats back as "05".
            date = sdf.parse(dateText)
            if (dateText != sdf.format(date)) {
                date = null
            }
        } catch (ex: ParseException) {
            ex.printStackTrace()
        }

        // Both a parse failure and a round-trip mismatch leave date null, so both give false.
        return date != null

    }

    fun loadBitmapFromView(view: View, width: Int, height: Int): Bitmap {
        // The bitmap takes the view's current size, so the view must already be laid out; a zero
        // width or height makes createBitmap throw.
        val returnedBitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(returnedBitmap)
        // Draw the view's background, or white when it has none
        val bgDrawable = view.background
        if (bgDrawable != null)
            bgDrawable.draw(canvas)
        else
            canvas.drawColor(Color.WHITE)
        // The view draws on top of the background already painted, so transparent areas show that
        // background or white.
        view.draw(canvas)
        Log.e("width", "=$width")
        Log.e("height", "=$height")
        return returnedBitmap
    }

    @Throws(IOException::class)
    fun modifyOrientation(bitmap: Bitmap, image_absolute_path: String): Bitmap {
        val ei = ExifInterface(image_absolute_path)
        // A missing tag reads as ORIENTATION_NORMAL, which falls through to the unchanged bitmap.
        val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

        // Only these five orientations are corrected. Transpose, transverse and normal return the
        // input bitmap itself, not a copy.
        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> rotate(bitmap, 90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> rotate(bitmap, 180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> rotate(bitmap, 270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> flip(bitmap, true, false)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> flip(bitmap, false, true)
            else -> bitmap
        }
    }

    fun getImageWithText(width: Int, height: Int, text: String, TEXT_SIZE: Float): Bitmap {
        // The bitmap is filled with one solid colour, and the text is drawn over it in white.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        //Getting instance of Paint class.
        val paint = Paint()
        //Setting color to the Paint object.
        paint.color = Color.rgb(200, 80, 70)
        //Setting Paint Style.
        paint.style = Paint.Style.FILL

        //Applying the Paint on canvas.
        canvas.drawPaint(paint)

        //Setting text color.
        paint.color = Color.WHITE
        //Used to smooth the edges of the Canvas.
        paint.isAntiAlias = true
        paint.textSize = TEXT_SIZE
        // With CENTER alignment the x passed to drawText is the text's middle, while y is its
        // baseline. On a 200x100 bitmap the text centres at x 100 and sits just above y 50.
        paint.textAlign = Paint.Align.CENTER
        //Setting text content, bounds and color.
        canvas.drawText(text, width / 2f, height / 2f, paint)
        return bitmap
    }

    fun hideSoftKeyboard(activity: Activity) {
        try{
            // The content view supplies a window token; with no content view yet, nothing is
            // hidden.
            val view = activity.findViewById<View>(android.R.id.content)
            if (view != null) {
                val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
            }
        }catch (e: Exception){
            e.printStackTrace()
        }

    }

    fun printLogdata(tag: String, aResponse: String) {
    }

    fun showToast(a: Activity, text: String, length: Int) {
        val inflater = a.layoutInflater

        // The layout is inflated on its own (not attached), since the toast shows it in its own
        // window; an R.id.toast_container in the activity's layout only lends its layout params.
        val layout = inflater.inflate(R.layout.toast,
                a.findViewById<View>(R.id.toast_container) as ViewGroup?, false)

        // The toast layout must contain R.id.toast_name, or setting its text fails.
        val textView = layout.findViewById<TextView>(R.id.toast_name)
        textView.text = text


        val toast = Toast(a)
        toast.setGravity(Gravity.BOTTOM, 0, 0)
        // Toast only honours its LENGTH_SHORT and LENGTH_LONG values here, not a count of
        // milliseconds.
        toast.duration = length
        toast.view = layout
        toast.show()
    }

    fun showRatingDialog(activity: Activity) {
        val dialog = Dialog(activity)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // A window feature must be requested before setContentView, so this call has to stay above
        // it.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // With cancelling off, Back and outside taps are ignored; only the two buttons can close
        // the dialog, and each listener is given it for that.
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.rate_dailog)

        val btnOk = dialog.findViewById(R.id.btn_dialog) as TextView
        val btnCancel = dialog.findViewById(R.id.btn_remind) as TextView
        val ratingBar = dialog.findViewById(R.id.ratingBar) as RatingBar
        // A step of 1 limits the rating to whole stars.
        ratingBar.stepSize = 1f
        btnCancel.setOnClickListener( RatingRemindListener( dialog))
        btnOk.setOnClickListener( RatingSubmitListener( activity, dialog))
        dialog.show()
    }

    @Throws(JSONException::class)
    fun notificationPendingIntent(context: Context, notificationData: String): PendingIntent{

        val stackBuilder = TaskStackBuilder.create(context)
        // Malformed JSON throws JSONException from here to the caller. Missing string keys read as
        // "" through optString rather than failing.
        val jsonData = JSONObject(notificationData)
        val notification_code = jsonData.optString("notification_code")
        val type = jsonData.optString("type")
        val landing = jsonData.optString("landing")
        // optJSONObject gives null when "data" is absent. Every branch below except the referral
        // one and the unknown-code one reads from it, so those notifications need a "data" object.
        val data = jsonData.optJSONObject("data")

        var intent : Intent ? = null
        // Each branch that does not return must set both intent and parentActivity, because the
        // shared code after the branches uses both.
        val parentActivity: Class<*>
        // Three paths follow. An in-app open picks a screen by notification_code. Another in-app
        // type shows a page in the app's web view, or the payment screen for payment links. Any
        // other landing sends the url to whatever app handles ACTION_VIEW.
        if(landing == Constant.LENDING_TYPE){
            if(type == Constant.OPEN_TYPE){
               when(notification_code) {
                   Constant.TRACK_PHLEBO, Constant.SAMPLE_PHLEBO, Constant.UPCOMING_NOTI -> {
                       intent = Intent(context, OrderDetailsActivity::class.java)
                       // For these three codes the order details screen gets only the booking id.
                       intent.putExtra("booking_id", data.optString("booking_id"))
                       parentActivity = OrderDetailsActivity::class.java
                   }

                   Constant.INVOICE_NOTI -> {
                       intent = Intent(context, OrderDetailsActivity::class.java)
                       intent.putExtra("booking_id", data.optString("booking_id"))
                       intent.putExtra("invoice_url", data.optString("url"))
                       parentActivity = OrderDetailsActivity::class.java
                   }
                   Constant.PAYMENT_CONFRIM_NOTI -> {
                       intent = Intent(context, OrderDetailsActivity::class.java)
                       intent.putExtra("booking_id", data.optString("booking_id"))
                       parentActivity = OrderDetailsActivity::class.java
                   }
                   Constant.REPORT_NOTI -> {
                       //report viewer activity
                       intent = Intent(context, ReportViewerActivity::class.java)
                       intent.putExtra("report_id", data.optString("report_id"))
                       intent.putExtra("keyArea", data.optString("keyArea"))
                       val reportObject = ReportDetails()
                       reportObject.smartAvail = data.optString("is_smart_report")
                       reportObject.patientId = data.optString("patient_id")
                       reportObject.labId = data.optString("pathlab_id")
                       reportObject.serviceId = data.optString("path_service_id")
                       // The ReportDetails object carries the lab, patient and service ids that
                       // the report screen needs.
                       intent.putExtra("reportObject", reportObject)
                       parentActivity = ReportViewerActivity::class.java
                   }
                   Constant.PAYMENT_LINK_NOTI -> {
                       intent = Intent(context, PaymentActivity::class.java)
                       intent.putExtra("booking_id", data.optString("booking_id"))
                       intent.putExtra("url", data.optString("url"))
                       intent.putExtra("207", "207")
                       parentActivity = PaymentActivity::class.java
                   }
                   Constant.REFERAL_NOTI -> {
                       //Refer a friend
                       intent = Intent(context, ReferActivity::class.java)
                       parentActivity = ReferActivity::class.java
                   }
                   Constant.PACKAGE_PROMO -> {
                       //Package detail
                       intent=Intent(context, PackageDetailsActivity::class.java)
                       intent.putExtra("test_id", data.optString("test_id"))
                       intent.putExtra("lab_id", data.optString("lab_id"))
                       parentActivity = PackageDetailsActivity::class.java
                   }
                   else -> {
                       //This code is not known
                       intent = Intent(context, HomeActivity::class.java)
                       // Unknown codes open the home screen alone, with no parent stack, and
                       // return early.
                       stackBuilder.addNextIntent(intent)
                       return stackBuilder.getPendingIntent(notificationData.hashCode(), PendingIntent.FLAG_ONE_SHOT)
                   }
               }

            }
            else {
                //The url page open in our webview
                if(notification_code == Constant.PAYMENT_LINK_NOTI){
                    // Payment links get the same extras here as in the open-type branch above, so
                    // both paths reach the payment screen alike.
                    intent = Intent(context, PaymentActivity::class.java)
                    intent.putExtra("booking_id", data.optString("booking_id"))
                    intent.putExtra("url", data.optString("url"))
                    intent.putExtra("207", "207")
                    parentActivity = PaymentActivity::class.java
                }
                else {
                    intent = Intent(context, GenericWebViewActivity::class.java)
                    intent.putExtra("url", data.optString("url"))
                    parentActivity = GenericWebViewActivity::class.java
                }
            }
        }
        else{
            //The landing is outside the app: open the url from the data params in the default browser
            intent = Intent(Intent.ACTION_VIEW)
            // An empty or missing url parses to an empty Uri, which may match no handler when the
            // intent is sent.
            intent.data = Uri.parse(data.optString("url"))
            // HomeActivity is the parent here, so the stack behind the browser view is built from
            // HomeActivity's manifest parents.
            parentActivity = HomeActivity::class.java
        }

        // The parent stack is resolved from the manifest parent of parentActivity, so Back from
        // the opened screen walks up to it. The request code comes from the notification's text, so
        // a later notification does not get back an earlier one's PendingIntent with its extras;
        // FLAG_ONE_SHOT lets the result be sent once.
        stackBuilder.addParentStack(parentActivity)
        // The !! cannot fail here, since every branch that reaches this line has assigned intent.
        stackBuilder.addNextIntent(intent!!)
        return stackBuilder.getPendingIntent(notificationData.hashCode(), PendingIntent.FLAG_ONE_SHOT)
    }

}
