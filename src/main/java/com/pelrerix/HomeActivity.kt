/*
 * Runs the main signed-in screen: a navigation drawer whose items stack fragments into
 * main_fragment over a base BookTestFragment, while the toolbar switches between the drawer toggle
 * and a back arrow. onCreate wires the toolbar, drawer and header, adds the base fragment, sends
 * the Firebase token and asks the server whether a forced update is needed. A forced update shows
 * a blocking store dialog, flagged in isForceUpdate so onResume shows it again. Otherwise a Play
 * in-app flexible update check runs, whose banner, progress and restart steps pass through
 * showInappView, addUpdateListener and inAppUpdateViewSetup. Back handling pops the whole fragment
 * back stack at once, and currentMenuItem and fragmentCurrent track which drawer entry is showing.
 */
package com.pelrerix

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ShortcutInfo
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.bumptech.glide.Glide
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.navigation.NavigationView
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.gson.JsonElement
import com.pelrerix.activity.BaseActivity
import com.pelrerix.activity.ReportActivity
import com.pelrerix.activity.SearchTestActivity
import com.pelrerix.activity.StatusActivity
import com.pelrerix.database.Database
import com.pelrerix.fragment.AddressFragment
import com.pelrerix.fragment.BeneficiaryFragment
import com.pelrerix.fragment.BookTestFragment
import com.pelrerix.fragment.CartFragment
import com.pelrerix.fragment.CityFragment
import com.pelrerix.fragment.CouponFragment
import com.pelrerix.fragment.HelpFragment
import com.pelrerix.fragment.HistoryFragment
import com.pelrerix.fragment.PrivacyFragment
import com.pelrerix.fragment.ProfileFragment
import com.pelrerix.fragment.ReferFragment
import com.pelrerix.fragment.ReportFragment
import com.pelrerix.imageloader.ReportMgr
import com.pelrerix.misc.Constant
import com.pelrerix.misc.Utility
import com.pelrerix.model.LoginData
import com.pelrerix.network.KAError
import com.pelrerix.network.NetworkListener
import com.pelrerix.network.Request
import com.pelrerix.network.RequestData
import com.pelrerix.network.WebRepo
import com.pelrerix.notification.FirebaseMessageService

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.ArrayList
import java.util.Date
import java.util.HashMap

import org.json.JSONObject

/**
 * Also receives profile-change callbacks through onProfileUpdate, which refreshes the drawer
 * header and the booking fragment.
 */
class HomeActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener,NetworkListener.ProfileUpadteCallBack{

    /**
     * Stays null until inAppUpdate creates it, so every use goes through a safe call; calls made
     * before then, such as the first onResume, do nothing.
     */
    private var appUpdateManager : AppUpdateManager? = null
    private lateinit var navigationView: NavigationView
    private var txtName : TextView? = null
    private var txtEmail : TextView? = null
    private var imgProfile : ImageView? = null
    private var drawer:DrawerLayout? = null
    private lateinit var toggle:ActionBarDrawerToggle
    /**
     * The fragment most recently added to main_fragment; onBackPressed dereferences it with !!, so
     * it must be set by addFragment in onCreate before any back press.
     */
    private var fragmentCurrent:Fragment?=null

    /**
     * Id of the drawer entry on screen; selecting the same id again only closes the drawer. It
     * starts as nav_book.
     */
    private var currentMenuItem:Int=0

    /**
     * Never added to the screen; replaceFragment compares against this instance, and onBackPressed
     * compares its class name.
     */
    private val bookTestFragment = BookTestFragment()

    private lateinit var toolbar: Toolbar

    /**
     * Set only by setCityFragment and cleared after every navigation, so it reaches CityFragment
     * only for the selection it triggers.
     */
    private var isFromActionBar=false

    /**
     * Set when the server demands an update newer than the installed build; onResume then shows
     * the blocking dialog again instead of checking for in-app updates.
     */
    private var isForceUpdate=false

    /**
     * Fallback link from the force-update response, opened when no store app handles the market:
     * link.
     */
    private var updateUrl: String? = null

    /**
     * Keeps showBackBtn from assigning the back-arrow click listener again while it is already in
     * place.
     */
    private var mToolBarNavigationListenerIsRegistered = false

    /**
     * Request code passed to startUpdateFlowForResult and matched in onActivityResult.
     */
    private val requestCodeInAppUpdate=203

    /**
     * Assigned only when the user starts a flexible update, hence the isInitialized check before
     * unregistering it.
     */
    private lateinit var updateListener: InstallStateUpdatedListener

    /**
     * Adds the base fragment without a back stack entry, so popping the back stack inclusively
     * later leaves it in place as the bottom screen.
     */
    private fun addFragment(fragment: BookTestFragment) {
        fragmentCurrent=fragment
        supportFragmentManager.beginTransaction().run {
            add(R.id.main_fragment, fragment)
            commit()
        }
    }

    /**
     * Listens to the Play update download: while downloading it feeds byte counts to
     * downloadingUISetup, and once downloaded it switches the banner to its restart state.
     */
    private fun addUpdateListener(){
        updateListener =
            InstallStateUpdatedListener { state ->
                when {
                    state.installStatus() == InstallStatus.DOWNLOADING -> {
                        val downloadBytes = state.bytesDownloaded()
                        val totalBytes = state.totalBytesToDownload()
                        downloadingUISetup(
                            downloadBytes,
                            totalBytes
                        )
                    }
                    state.installStatus() == InstallStatus.DOWNLOADED -> {
                        inAppUpdateViewSetup(state.installStatus())
                    }
                }
            }
        appUpdateManager?.registerListener(updateListener)
    }

    /**
     * Queries the current update state. A finished download always brings up the banner. When
     * isDownloadUpdate is true (the onResume path) that is all; otherwise an available update that
     * allows the flexible type also gets the banner.
     */
    private fun completeUpdateIfDownloaded(isDownloadUpdate:Boolean){
        val appUpdateInfoTask = appUpdateManager?.appUpdateInfo
        appUpdateInfoTask?.addOnSuccessListener(object: OnSuccessListener<AppUpdateInfo>{
            override fun onSuccess(appUpdateInfo: AppUpdateInfo) {
                if(appUpdateInfo.installStatus()==InstallStatus.DOWNLOADED)
                    showInappView(appUpdateInfo)
                if (isDownloadUpdate){
                    return
                }
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                    if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)){
                        showInappView(appUpdateInfo)
                    }
                }
            }
        })
    }

    /**
     * Builds two launcher shortcuts on API 25 and later: a book-a-test one and a report one.
     */
    private fun createShortcuts(){

        val shortcuts = ArrayList<ShortcutInfo>()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) { // android is 7.1.1 API 25
            val searchTestIntent = Intent(this, SearchTestActivity::class.java)
            searchTestIntent.action = Intent.ACTION_VIEW
            searchTestIntent.putExtra("from", "Home")
            searchTestIntent.addCategory("android.shortcut.conversation")

            val homeIntent = Intent(this, HomeActivity::class.java)
            homeIntent.action = Intent.ACTION_VIEW

            // setIntents launches the last intent and puts the earlier ones beneath it, so backing
            // out of SearchTestActivity lands on HomeActivity.
            val bookTest = arrayOf(homeIntent, searchTestIntent)

            val reportIntent = Intent(this, ReportActivity::class.java)
            reportIntent.action = Intent.ACTION_VIEW
            reportIntent.putExtra("val",1)
            reportIntent.addCategory("android.shortcut.conversation")

            val bookTestShortcut = ShortcutInfo.Builder(this, resources.getString(R.string.book_a_test))
                .setShortLabel(resources.getString(R.string.book_a_test))
                .setLongLabel(resources.getString(R.string.book_a_test))
                .setIcon(Icon.createWithResource(this, R.drawable.search_dash))
                .setIntents(bookTest)
                .build()

            val reportShortcut = ShortcutInfo.Builder(this, resources.getString(R.string.report))
                .setShortLabel(resources.getString(R.string.report))
                .setLongLabel(resources.getString(R.string.report))
                .setIcon(Icon.createWithResource(this, R.drawable.smart_report))
                .setIntent(reportIntent)
                .build()

            shortcuts.add(bookTestShortcut)
            shortcuts.add(reportShortcut)
        }
    }

    /**
     * Clears the local database and report data, then starts StatusActivity as a new task with the
     * old task cleared, so no screen of the signed-in session stays reachable by back.
     */
    private fun doLogout() {
        Database.getInstance().clearDatabase()
        ReportMgr.getInstance(this).clearApplicationData()
        startActivity(Intent(this, StatusActivity::class.java).apply {flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK })
        finish()
    }

    /**
     * Switches the update banner to its downloading state and fills in the percentage and the
     * megabytes done out of the total.
     */
    private fun downloadingUISetup(downloadBytes:Long,totalBytes:Long){
        val txtPercentage:TextView = findViewById(R.id.update_txt_percent)
        val txtDownloaded:TextView = findViewById(R.id.update_txt_downloaded)
        val txtMessage:TextView = findViewById(R.id.update_text)
        txtMessage.text=resources.getString(R.string.in_app_update_downloading_message)
        val buttonDownload : Button = findViewById(R.id.update_app_button_download)
        buttonDownload.visibility=View.GONE
        val progressBar : ProgressBar = findViewById(R.id.update_app_progress_bar)
        progressBar.visibility=View.VISIBLE
        val relativeProgress : RelativeLayout = findViewById(R.id.update_progress_status_parent)
        relativeProgress.visibility=View.VISIBLE
        // Skips the percentage when the total is still 0 or unknown, which avoids dividing by
        // zero. For example, 5,000,000 of 20,000,000 bytes gives rint(100 / 20,000,000 *
        // 5,000,000) = 25, shown as "25%".
        if (totalBytes > 0) {
            val per =
                Math.rint(100.toDouble() / totalBytes.toDouble() * downloadBytes.toDouble())
                    .toInt()
            txtPercentage.text = "$per%"
            progressBar.progress = per
        }

        // Megabytes here are 1,000,000 bytes, rounded up to two decimals: 1,234,567 bytes becomes
        // 1.24 and 5,000,000 becomes 5.0, so the text reads like "1.24MB/5.0MB".
        val donwloadBytesValue = BigDecimal(downloadBytes.toDouble().div(1000000).toString()).setScale(2, RoundingMode.UP).toDouble()
        val totalBytesValue = BigDecimal(totalBytes.toDouble().div(1000000).toString()).setScale(2,RoundingMode.UP).toDouble()
        txtDownloaded.text = donwloadBytesValue.toString() + "MB/" + totalBytesValue.toString() +"MB"
    }

    /**
     * Returns the installed versionName with letters and hyphens removed, so "1.2.3-beta" becomes
     * "1.2.3". If the package lookup fails, it returns an empty string.
     */
    private fun getAppVersion(context: Context): String {
        var result = ""
        try {
            result = context.packageManager.getPackageInfo(context.packageName, 0).versionName
            result = result.replace("[a-zA-Z]|-".toRegex(), "")
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return result
    }

    /**
     * Limits the in-app update offer to once per interval; the manager is created only once that
     * check passes.
     */
    private fun inAppUpdate(){
        if(!isShowInAppUpdateDialog())
            return

        appUpdateManager = AppUpdateManagerFactory.create(this)
        completeUpdateIfDownloaded(false)
    }

    /**
     * Sets up the banner for three cases: downloading hides the button and shows progress,
     * downloaded turns the button into restart, and any other status shows the update button with
     * no progress.
     */
    private fun inAppUpdateViewSetup(installStatus:Int){
        val updateView : RelativeLayout = findViewById(R.id.update_view)
        updateView.visibility=View.VISIBLE

        val buttonDownload : Button = findViewById(R.id.update_app_button_download)
        val progressBar : ProgressBar = findViewById(R.id.update_app_progress_bar)
        val textMessage : TextView = findViewById(R.id.update_text)
        val relativeProgress : RelativeLayout = findViewById(R.id.update_progress_status_parent)
        when(installStatus)
        {
            InstallStatus.DOWNLOADING->{
                buttonDownload.visibility=View.GONE
                progressBar.visibility=View.VISIBLE
                relativeProgress.visibility=View.VISIBLE
                textMessage.text=resources.getString(R.string.in_app_update_downloading_message)
            }
            InstallStatus.DOWNLOADED->{
                buttonDownload.visibility=View.VISIBLE
                buttonDownload.text=resources.getString(R.string.restart)
                progressBar.visibility=View.GONE
                relativeProgress.visibility=View.GONE
                relativeProgress.visibility=View.GONE
                textMessage.text=resources.getString(R.string.in_app_update_downloaded_message)
            }
            else->{
                buttonDownload.visibility=View.VISIBLE
                buttonDownload.text=resources.getString(R.string.update)
                textMessage.text=resources.getString(R.string.in_app_update_message)
                progressBar.visibility=View.GONE
                relativeProgress.visibility=View.GONE
            }
        }
    }

    /**
     * Returns true when no shown time is stored. A stored time that cannot be parsed returns
     * false. Otherwise the elapsed time is cut to whole hours and must exceed IN_APP_INTERVAL:
     * shown 30 h 50 min ago gives 30, which must be greater than the interval.
     */
    private fun isShowInAppUpdateDialog():Boolean{
        if(Database.inappUpdateShownTime!=null)
        {
            val shownTime = Utility.dateFromString(Database.inappUpdateShownTime!!,"yyyy-MM-dd HH:mm:ss")
            if(shownTime!=null)
            {
                val diff = (Date().getTime() - shownTime.getTime()) / (1000 * 60 * 60)
                return diff>Constant.IN_APP_INTERVAL
            }
            return false
        }
        return true
    }

    /**
     * Fills the drawer header from the stored login_data, which must be present because the cast
     * to LoginData is not nullable. It also puts the app version into the disabled version row and
     * makes the header open the profile.
     */
    private fun navigationViewHeaderSetup(navigationView: NavigationView){
        val headerView:View = navigationView.getHeaderView(0)
        txtName=headerView.findViewById(R.id.nav_txt_name)
        txtEmail=headerView.findViewById(R.id.nav_txt_email)

        val loginData = Database.getInstance().getCustomObject("login_data") as LoginData
        txtName!!.text = loginData.name
        txtEmail!!.text = loginData.email

        val menuS = navigationView.getMenu()
        val itemVer = menuS.findItem(R.id.nav_log_version)
        itemVer.setEnabled(false)
        val actionVersion = itemVer.getActionView()
        val txtVer = actionVersion.findViewById<TextView>(R.id.version_txt_version)

        try {
            val packageInfo = applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0)
            val version = packageInfo.versionName
            txtVer.text=String.format(applicationContext.resources.getString(R.string.app_version),version)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        imgProfile=headerView.findViewById(R.id.nav_imageView)
        if(loginData.profileURL!=null) {
            // The picture is being loaded right now, so a pending update flag is cleared here;
            // onDrawerOpened then does not rebuild the header needlessly.
            if(Database.getInstance().isProfilePictureUpdated)
                Database.getInstance().isProfilePictureUpdated = false
            Glide.with(this).load(loginData.profileURL!!).into(imgProfile!!)
        }
        headerView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val navigationView = findViewById<NavigationView>(R.id.nav_view)
                navigationView.setCheckedItem(R.id.nav_profile)
                // Runs the profile entry as if it had been tapped, so onNavigationItemSelected
                // opens ProfileFragment with its title and back arrow.
                navigationView.menu.performIdentifierAction(R.id.nav_profile,0)
            }

        })
    }

    /**
     * Tries the store app through a market: link first; if no activity handles it, the same intent
     * opens the server-provided updateUrl.
     */
    private fun redirectStore(updateUrl: String) {
        val marketUrl="market://details?id=$packageName"
        val marketIntent = Intent(Intent.ACTION_VIEW)
        try {
            marketIntent.data = Uri.parse(marketUrl)
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(marketIntent)
            overridePendingTransition(R.anim.slide_in,R.anim.slide_out)
        } catch (anfe: ActivityNotFoundException) {
            marketIntent.data = Uri.parse(updateUrl)
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(marketIntent)
            overridePendingTransition(R.anim.slide_in,R.anim.slide_out)
        }
    }

    /**
     * Clears any click listener set on the toolbar itself.
     */
    private fun removeToolbarListener(){
        val toolBar:Toolbar? = findViewById(R.id.toolbar)
        toolBar?.setOnClickListener(null)
    }

    /**
     * Uses add rather than replace, so each screen stacks on top of the earlier ones in
     * main_fragment, and each gets a back stack entry that onBackPressed pops together. The back
     * arrow is set from the fragment shown before this call; the caller's later showBackBtn
     * decides the final state.
     */
    private fun replaceFragment(fragment: Fragment?) {
        val fragmentManager = supportFragmentManager
        showBackBtn(fragmentCurrent!=bookTestFragment)
        // A null fragment, as for logout, leaves the screen and fragmentCurrent unchanged.
        fragment?.let {
            fragmentCurrent=it
            fragmentManager.beginTransaction().run {
                add(R.id.main_fragment, it)
                addToBackStack(null)
                commit()
            }
        }
    }

    /**
     * Asks the server for the required build and whether it is forced, then either shows the
     * blocking dialog or moves on to the in-app update check.
     */
    private fun requiredForceUpdate() {
        val map:HashMap<String,String> = HashMap<String,String>().apply {
            put("data","")
        }
        WebRepo.callService(object: NetworkListener.Responsebridge {
            override fun onSuccess(response: JsonElement?, type: Request.RequestType?) {
                try {
                    val json = JSONObject(response.toString())
                    if (!json.getBoolean("error")) {
                        // Versions are compared by their digits with the dots removed: "2.1.0"
                        // becomes 210 and "2.0.5" becomes 205. The installed version goes through
                        // the same steps after getAppVersion.
                        val newVersion = json.optString("build_version").replace(".", "")
                        val isForceUpdate = json.optInt("is_force_update")
                        updateUrl = json.optString("update_url")
                        val curVersion = getAppVersion(this@HomeActivity).replace(".","")
                        // An empty or non-numeric version makes toInt throw; the catch below
                        // swallows it, and then neither the dialog nor the in-app check runs.
                        if (curVersion.toInt() < newVersion.toInt() && isForceUpdate == 1) {
                            this@HomeActivity.isForceUpdate = true
                            showForceUpdateDialog()
                        } else {
                            inAppUpdate()
                        }
                    }
                }catch (e:Exception){
                    e.printStackTrace()
                }
            }

            // A failed request is ignored, so neither the force dialog nor the in-app update check
            // runs for this launch.
            override fun onFail(response: String?, type: Request.RequestType?, error: KAError) {

            }

        }, Request.RequestType.REQUEST_TYPE_FORCE_UPDATE,map,Constant.RETRY_COUNT)
    }

    /**
     * Only marks the book entry as checked; the fragment itself is added separately by
     * addFragment.
     */
    private fun setDefaultFragment(navigationView: NavigationView){
        navigationView.setCheckedItem(R.id.nav_book)
    }

    /**
     * true locks the drawer shut and replaces the hamburger with an up arrow that calls
     * onBackPressed; false unlocks the drawer, restores the hamburger and drops that listener.
     */
    private fun showBackBtn(show:Boolean){
        if(show) {
            drawer!!.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

            toggle.isDrawerIndicatorEnabled = false
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            if(!mToolBarNavigationListenerIsRegistered)
            {
                toggle.toolbarNavigationClickListener = object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        onBackPressed()
                    }
                }

                mToolBarNavigationListenerIsRegistered=true
            }
        }
        else {

            drawer!!.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)

            supportActionBar!!.setDisplayHomeAsUpEnabled(false)
            toggle.isDrawerIndicatorEnabled = true
            toggle.toolbarNavigationClickListener = null

            mToolBarNavigationListenerIsRegistered=false
        }
    }

    /**
     * The dialog cannot be cancelled by back or by touching outside, and Update opens the store. A
     * button press still dismisses it, so onResume shows it again when the user comes back while
     * isForceUpdate is set.
     */
    private fun showForceUpdateDialog() {
        val alertDialog = AlertDialog.Builder(this).apply {
            setTitle(this@HomeActivity.resources.getString(R.string.force_update_message_header))
            setMessage(this@HomeActivity.resources.getString(R.string.force_update_message))
            setPositiveButton("Update", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    updateUrl?.let {
                        redirectStore(it)
                    }
                }

            })
        }.create().apply {
            show()
            setCanceledOnTouchOutside(false)
            setCancelable(false)
        }
    }

    /**
     * Shows the banner for the given update state. The status checked by the buttons is the one in
     * this appUpdateInfo, captured when the banner was built.
     */
    private fun showInappView(appUpdateInfo:AppUpdateInfo){

        inAppUpdateViewSetup(appUpdateInfo.installStatus())

        val buttonClose : ImageButton = findViewById(R.id.update_app_button_close)
        buttonClose.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val updateView : RelativeLayout = findViewById(R.id.update_view)
                updateView.visibility=View.GONE
                // Dismissing an offer that has not been downloaded records the time, which holds
                // back the next offer until isShowInAppUpdateDialog lets it through.
                if(appUpdateInfo.installStatus()!=InstallStatus.DOWNLOADED)
                {
                    Database.inappUpdateShownTime = Utility.stringFromDate(Date(),"yyyy-MM-dd HH:mm:ss")
                }
            }

        })

        val buttonUpdate : Button = findViewById(R.id.update_app_button_download)
        buttonUpdate.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The button's label tells the two states apart: "update" starts the flexible flow
                // and registers the progress listener; any other label (restart) installs the
                // downloaded update.
                if(buttonUpdate.text.toString().equals(resources.getString(R.string.update),true)) {
                    if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                        appUpdateManager?.startUpdateFlowForResult(
                            appUpdateInfo,
                            AppUpdateType.FLEXIBLE,
                            this@HomeActivity,
                            requestCodeInAppUpdate
                        )
                    }
                    addUpdateListener()
                }
                else{
                    appUpdateManager?.completeUpdate()
                    // The listener is unset when the banner opened straight into the restart
                    // state, and reading a lateinit before assignment would throw.
                    if (::updateListener.isInitialized) {
                        appUpdateManager?.unregisterListener(updateListener)
                    }
                }
            }

        })
    }

    /**
     * The logout dialog is cancellable; only the positive button logs out.
     */
    private fun showLogoutDialog(){
        val alertDialog = AlertDialog.Builder(this).apply {
            setMessage(resources.getString(R.string.logout_message))
            setTitle(resources.getString(R.string.action_logout))
            setIcon(ContextCompat.getDrawable(this@HomeActivity,R.mipmap.ic_launcher))

            setPositiveButton(resources.getString(R.string.yes)) { dialog, which ->
                dialog.dismiss()
                doLogout()
            }
            setNegativeButton(resources.getString(R.string.cancel)) { dialog, which ->
                dialog.dismiss()
            }
        }.create()

        alertDialog.show()
    }

    /**
     * Sends the messaging token with the app version, a "manufacturer - model" string and the OS
     * release; both success and failure are ignored.
     */
    private fun updateFirebaseToken(token:String)
    {
        val requestData = RequestData()
        val deviceType = "1"
        val deviceBrand = android.os.Build.MANUFACTURER
        val deviceModel = android.os.Build.MODEL

        val appVersion = getAppVersion(this)
        val deviceInfo = "$deviceBrand - $deviceModel"
        val os_version = android.os.Build.VERSION.RELEASE
        requestData.setDeviceTokenData(token,appVersion,deviceType,deviceInfo,os_version)

         WebRepo.callTokenService(object : NetworkListener.Responsebridge{
             override fun onSuccess(response: JsonElement?, type: Request.RequestType?) {

            }

            override fun onFail(response: String?, type: Request.RequestType?, error: KAError) {
            }

        },Request.RequestType.REQUEST_TYPE_UPDATE_FIREBASE_TOKEN,requestData.dataPayLoad)
    }

    /**
     * Reloads the header name, email and picture from login_data and clears the update flag. Any
     * failure, such as missing login data or a header not yet set up, is only printed.
     */
    private fun updateNavHeaderData(){
        try {
            val loginData = Database.getInstance().getCustomObject("login_data") as LoginData
            Database.getInstance().isProfilePictureUpdated = false
            // A null profileURL (no picture) leaves the picture empty; the name and email are
            // updated all the same.
            Glide.with(this).load(loginData.profileURL).into(imgProfile!!)
            txtName?.text = loginData.name
            txtEmail?.text = loginData.email
        }
        catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Only logs when the in-app update flow ends without RESULT_OK; progress comes through the
     * install listener, not this result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode==requestCodeInAppUpdate)
        {
            if(resultCode!=Activity.RESULT_OK){
                Log.e("flow failed!: " + resultCode, "")
            }
        }
    }

    /**
     * An open drawer is closed first. On the base booking screen, back pops everything and leaves
     * the activity. On any other screen it pops all stacked fragments, so it goes straight back to
     * the base booking fragment, not one step back.
     */
    override fun onBackPressed() {
        if(drawer!!.isDrawerOpen(GravityCompat.START)) {
            drawer!!.closeDrawer(GravityCompat.START)
        }
        else{

            // Compares class names, so the base fragment and a BookTestFragment opened from the
            // drawer both count as the home screen.
            if (fragmentCurrent!!::class.java.name==bookTestFragment::class.java.name) {

                supportFragmentManager.popBackStackImmediate(
                    null,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE
                )
                super.onBackPressed()
            }
            else{

                supportFragmentManager.popBackStackImmediate(
                    null,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE
                )

                // Puts the screen state back to match the base fragment that the pop leaves
                // visible.
                toolbar.setTitle("")
                fragmentCurrent=bookTestFragment
                navigationView.setCheckedItem(R.id.nav_book)
                currentMenuItem=R.id.nav_book
                showBackBtn(false)
            }
        }
    }

    /**
     * Order matters: the toolbar must be the action bar before the toggle uses it, the drawer must
     * exist before the toggle and showBackBtn use it, and the fragment must be added before any
     * back press reads fragmentCurrent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        currentMenuItem=R.id.nav_book

        startService(Intent(this, FirebaseMessageService::class.java))

        val mFirebaseInstanceId = FirebaseInstanceId.getInstance()
        mFirebaseInstanceId.instanceId.addOnCompleteListener(object : OnCompleteListener<InstanceIdResult>{
            override fun onComplete(task: Task<InstanceIdResult>) {
                // A failed token fetch is dropped without retry; a successful one must carry a
                // token, because of the !! below.
                if(!task.isSuccessful){
                    task.exception
                    return
                }
                val token:String? = task.result?.token
                updateFirebaseToken(token!!)
            }

        })

        drawer = findViewById(R.id.drawer_layout)
        toggle = object : ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close){
            // Each time the drawer opens the header picture is reloaded; a full refresh runs only
            // when the profile picture has been flagged as updated.
            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
                if (Database.getInstance().isProfilePictureUpdated) {
                    updateNavHeaderData()
                } else {
                    val loginData = Database.getInstance().getCustomObject("login_data") as LoginData
                    Glide.with(this@HomeActivity).load(loginData.profileURL).into(imgProfile!!)
                }
            }
        }
        drawer!!.addDrawerListener(toggle)
        toggle.syncState()

        navigationView = findViewById(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(this)
        setDefaultFragment(navigationView)

        // for disabling icon tint from the menu item
        navigationView.setItemIconTintList(null)

        navigationViewHeaderSetup(navigationView)

        // Adds a new instance, not the bookTestFragment field, as the base screen.
        addFragment(BookTestFragment())
        // Asynchronous; its answer decides between the force dialog and the in-app update banner.
        requiredForceUpdate()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.home, menu)
        // Hands the inflated menu to setMenu and the stored cart count to setBadge, both inherited
        // from BaseActivity.
        setMenu(menu)
        setBadge(Database.getInstance().cartItemCount)

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Opens the fragment for the chosen drawer entry, sets the title and back-arrow state, and
     * returns true to keep the entry checked.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.

        removeToolbarListener()
        var fragment:Fragment? = null
        var title=""
        val id = item.getItemId()

        // Returning false leaves the checked state as it is, and no duplicate fragment is added.
        if(id==currentMenuItem) {
            drawer!!.closeDrawer(GravityCompat.START)
            return false;
        }

        when (id)  {
            R.id.nav_address -> {
                fragment = AddressFragment()
                title = resources.getString(R.string.action_address_book)
            }
            R.id.nav_beneficiary -> {
                fragment = BeneficiaryFragment()
                title = resources.getString(R.string.my_beneficiary)
            }
            R.id.nav_book -> {
                fragment = BookTestFragment()
                title = resources.getString(R.string.action_home)
            }
            R.id.nav_cart -> {
                fragment = CartFragment()
                title = resources.getString(R.string.action_cart)
            }
            R.id.nav_city -> {
                fragment = CityFragment()
                val bundle = Bundle().apply {
                    putBoolean("is_from_actionbar",isFromActionBar)
                }
                // Passes the flag set by setCityFragment, so CityFragment can tell a selection
                // made from the toolbar from a drawer tap.
                fragment.arguments = bundle
                title = resources.getString(R.string.action_city)
            }
            R.id.nav_coupon -> {
                fragment = CouponFragment()
                title = resources.getString(R.string.app_coupons)
            }
            R.id.nav_help -> {
                fragment = HelpFragment()
                title = resources.getString(R.string.action_help)
            }
            R.id.nav_history -> {
                fragment = HistoryFragment()
                title = resources.getString(R.string.action_history)
            }
            R.id.nav_logout -> {
                showLogoutDialog()
            }
            R.id.nav_privacy -> {
                fragment = PrivacyFragment()
                title = resources.getString(R.string.action_privacy)
            }

            R.id.nav_profile -> {
                fragment = ProfileFragment()
                title = resources.getString(R.string.action_profile)
            }
            R.id.nav_refer -> {
                fragment = ReferFragment()
                title = resources.getString(R.string.app_refer)
            }
            R.id.nav_report -> {
                fragment = ReportFragment()
                title = resources.getString(R.string.action_report)
            }
        }

        // Logout only asks, and the screen shown stays the current item.
        if(id!=R.id.nav_logout) currentMenuItem=id
        // The drawer closes before the fragment is added, which matters because showBackBtn may
        // then lock it closed.
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        replaceFragment(fragment)
        setTitle(title)
        isFromActionBar=false
        // The home and logout entries keep the hamburger; the version row keeps it too and returns
        // false so it is not checked; every other entry gets the back arrow.
        if(id==R.id.nav_book || id==R.id.nav_logout) {
            showBackBtn(false)
        }
        else if(id==R.id.nav_log_version ) {
            showBackBtn(false)
            return false
        }
        else{
            showBackBtn(true)
        }

        return true
    }

    /**
     * Handles taps on the cart action and the tips action.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        val id = item.itemId
        when(id)
        {
            R.id.action_settings->{
                // Only marks the cart entry checked and shows the back arrow; unlike the listener
                // in onPrepareOptionsMenu, it adds no fragment.
                val cartActionView : LinearLayout = item.actionView as LinearLayout
                cartActionView.findViewById<ImageView>(R.id.item_layout_cart).setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        findViewById<NavigationView>(R.id.nav_view).setCheckedItem(R.id.nav_cart)
                        currentMenuItem = id
                        showBackBtn(true)
                    }

                })
                return true
            }
            R.id.action_tips->{
                try {
                    // The cast throws when another fragment type is on top; the empty catch then
                    // ignores the tap.
                    val book = supportFragmentManager.findFragmentById(R.id.main_fragment) as BookTestFragment?
                    book?.expandCloseSheet()
                }
                catch (e:Exception){

                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Makes a tap on the cart action view run the cart drawer entry, so CartFragment opens through
     * the same path as the drawer.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val item = menu.findItem(R.id.action_settings)
        val cartActionView : LinearLayout = item.actionView as LinearLayout
        cartActionView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val navigationView = findViewById<NavigationView>(R.id.nav_view)
                navigationView.setCheckedItem(R.id.nav_cart)
                navigationView.menu.performIdentifierAction(R.id.nav_cart,0)
            }

        })

        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Refreshes the header and tells the first BookTestFragment among the attached fragments to
     * refresh its profile data.
     */
    override fun onProfileUpdate() {
        updateNavHeaderData()
        val fragmentManager = supportFragmentManager
        val fragments = fragmentManager.fragments
        if (!fragments.isEmpty()) {
            for (fragment in fragments) {
                if (fragment != null)
                    if (fragment is BookTestFragment) {
                        fragment.updateProfile()
                        break
                    }
            }
        }
    }

    /**
     * Routes permission results to the fragment in main_fragment, which must be a ProfileFragment
     * or absent for the cast to succeed. The camera code opens the camera only when the first
     * permission was granted; the other code is forwarded unchanged.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if(requestCode==ProfileFragment.REQUEST_CODE_CAMERA) {
            val profileFragment = supportFragmentManager.findFragmentById(R.id.main_fragment) as ProfileFragment?
            if (profileFragment != null) {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    profileFragment.takeImageFromCamera()
                }
            }
        }
        else if(requestCode==ProfileFragment.PERMISSION_REQUEST_CODE) {
            val profileFragment = supportFragmentManager.findFragmentById(R.id.main_fragment) as ProfileFragment?
            if (profileFragment != null) {
                profileFragment.onRequestPermissionsResult(requestCode,permissions,grantResults)
            }
        }
    }

    /**
     * Runs on each return to the screen: a pending forced update shows its dialog again, and
     * otherwise only an already-downloaded in-app update brings the restart banner back.
     */
    override fun onResume() {
        super.onResume()

        if(!isForceUpdate)
            completeUpdateIfDownloaded(true)
        else
            showForceUpdateDialog()
    }

    /**
     * Public entry that opens the city screen as a selection made from the toolbar;
     * isFromActionBar is set before the item runs, so CityFragment receives true.
     */
    fun setCityFragment(navigationView: NavigationView){
        isFromActionBar=true
        navigationView.setCheckedItem(R.id.nav_city)
        navigationView.menu.performIdentifierAction(R.id.nav_city,6)
    }
}
