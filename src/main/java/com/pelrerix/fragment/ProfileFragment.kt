/*
 * Shows the signed-in user's profile as a list of editable cells with a photo above it, lets the
 * user replace the photo from the camera or the gallery, and sends the edited fields and photo as
 * a multipart update request. onCreateView copies the stored login data into signupData and fills
 * dataList. onResume then binds both to a ProfileAdapter. Photo picks come back through
 * onActivityResult, which writes a JPEG into the cache directory and keeps its path in filePath.
 * The Update menu item validates through the adapter and hands that path to updateInformation. On
 * success, the first record of the response replaces the stored login data and the host activity,
 * which must implement NetworkListener.ProfileUpadteCallBack, is told of the change.
 */
package com.pelrerix.fragment

import android.Manifest
import android.app.Activity.RESULT_OK
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.gson.JsonElement
import com.pelrerix.R
import com.pelrerix.activity.BaseActivity
import com.pelrerix.adapter.ProfileAdapter
import com.pelrerix.callback.BookingCallback
import com.pelrerix.database.Database
import com.pelrerix.misc.ImageDecodeTask
import com.pelrerix.misc.Constant
import com.pelrerix.misc.KAProgressDialog
import com.pelrerix.misc.Utility
import com.pelrerix.model.CellData
import com.pelrerix.model.LoginData
import com.pelrerix.model.SignupData
import com.pelrerix.network.KAError
import com.pelrerix.network.NetworkListener
import com.pelrerix.network.Request
import com.pelrerix.network.WebRepo

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONObject

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList
import java.util.HashMap

class ProfileFragment : Fragment() {

    /**
     * Fields and variables
     */
    private val fileName = "profile.jpg"
    /**
     * Created in onCreateView when a context exists, and otherwise null. It is shown and dismissed
     * only through progressbarVisibility, whose safe calls let a null dialog pass.
     */
    private var progressDialog: Dialog? = null
    /**
     * Absolute path of the latest compressed photo in the cache directory. It stays null until a
     * camera or gallery pick succeeds, and while it is null the update request carries no picture
     * part.
     */
    private var filePath: String? = null

    /**
     * The same list instance is kept across views and refilled in place, so an adapter built on it
     * sees the new cells.
     */
    private var dataList: MutableList<CellData>? = null
    /**
     * Holds the profile values the adapter shows and edits. updateInformation reads its fields, so
     * it must be set before the Update item can be used.
     */
    private var signupData: SignupData? = null

    /**
     * Widgets
     */
    private var recyclerView: RecyclerView? = null
    /**
     * Built on the first loadListView after each new view. performValidation dereferences it with
     * !!, so the Update item relies on onResume having run first.
     */
    private var adapter: ProfileAdapter? = null
    /**
     * Set to the host activity in onAttach and cleared in onDetach. The success path calls it only
     * while activity is non-null.
     */
    private var mCallback: NetworkListener.ProfileUpadteCallBack? = null
    private var imgProfile: ImageView? = null
    /**
     * Built lazily on the first tap of the profile image, then shown again on later taps.
     */
    var bottomSheetDialog: BottomSheetDialog? = null

     /**
     * Initialising cell data list and adding contents to it
     */
    private fun createDataList() {
        // The existing list is cleared rather than replaced, so an adapter already holding it
        // stays in step with the refill.
        if (dataList == null) {
            dataList = ArrayList()
        } else {
            dataList!!.clear()
        }
        // The cast requires a LoginData stored under this key. A missing entry makes the cast
        // throw, so the view cannot be created without login data.
        val loginData = Database.getInstance().getCustomObject("login_data") as LoginData
        val mobileData = CellData()
        mobileData.name = loginData.mobileNumber
        mobileData.placeholder = "Mobile Number"
        // The cell type is stored as the enum ordinal, so this cell gets 0, name 1, email 2, date
        // of birth 3 and gender 4. Reordering CellType changes these numbers.
        mobileData.cellType = CellType.CELL_TYPE_MOBILE_NUMBER.ordinal
        dataList!!.add(mobileData)

        val nameData = CellData()
        nameData.name = loginData.name
        nameData.placeholder = "Name"
        nameData.cellType = CellType.CELL_TYPE_NAME.ordinal
        dataList!!.add(nameData)

        val emailData = CellData()
        emailData.name = loginData.email
        emailData.placeholder = "Email ID"
        emailData.cellType = CellType.CELL_TYPE_EMAIL_ID.ordinal
        dataList!!.add(emailData)

        val dobData = CellData()
        dobData.name = loginData.email
        // The last two cells take their placeholders from string resources, while the first three
        // use literal text.
        dobData.placeholder = resources.getString(R.string.enter_dob)
        dobData.cellType = CellType.CELL_TYPE_DOB.ordinal
        dataList!!.add(dobData)

        val genData = CellData()
        genData.name = loginData.email
        genData.placeholder = resources.getString(R.string.gender)
        genData.cellType = CellType.CELL_TYPE_GENDER.ordinal
        dataList!!.add(genData)
    }

     /*
       Creates a temp file in the cache directory and deletes it.
     */
    private fun deleteFileFromCache() {
        try {
            // When detached there is no cache directory to reach, so nothing is done. An
            // IOException below is only logged, so onDestroy still completes.
            activity ?: return
            val f = File.createTempFile(fileName, null, activity!!.cacheDir)
            f.delete()
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

     /*
       Returns the real path from the URI
     */
    private fun getRealPathFromURI(contentUri: Uri?): String? {
        // Returns null when the fragment is detached.
        context ?: return null
        var result: String? = null
        // Asks the resolver for the MediaStore DATA column, which for gallery items holds a
        // filesystem path that BitmapFactory.decodeFile can open.
        val proj = arrayOf(MediaStore.Images.Media.DATA)
        // Throws when the result intent carries no URI. The caller's try block catches it and the
        // pick is dropped.
        val cursor = context!!.contentResolver.query(contentUri!!, proj, null, null, null)
        if (cursor != null) {
            // Only the first row is read.
            cursor.moveToFirst()
            val columnIndex = cursor.getColumnIndex(proj[0])
            result = cursor.getString(columnIndex)
            cursor.close()
        } else {
            // With no cursor the URI's own path is used. That is a filesystem path only for file:
            // URIs.
            result = contentUri.path
        }
        return result
    }

    /**
     * Initialise recycler view and set the adapter with the profile data
     */
    private fun loadListView() {
        // The first resume of each view creates the adapter. Later resumes reuse it and push the
        // current signupData.
        if (recyclerView == null) {
            // Before the view exists nothing is bound, and the next onResume tries again.
            if (view == null) return
            recyclerView = view!!.findViewById(R.id.profile_recycle_view)
            val linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            recyclerView!!.layoutManager = linearLayoutManager

            // dataList is non-null here because createDataList ran in onCreateView. Any item click
            // from the adapter simply redraws every cell.
            adapter = ProfileAdapter(context!!, recyclerView!!, dataList!!, signupData, (object : BookingCallback {
                override fun onItemClick(view: View?, selectedObject: Any) {
                    adapter!!.notifyDataSetChanged()
                }
            }))
            recyclerView!!.adapter = adapter
        } else {
            recyclerView!!.invalidate()
            // Reached on resumes that keep the same view, for example after returning from the
            // gallery or the camera. signupData was set in onCreateView.
            adapter!!.setProfileData(signupData!!)
            adapter!!.notifyDataSetChanged()
        }
    }

     /**
     * Invokes on Activity Result
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled pick matches neither branch and leaves filePath as it was. The camera path
        // sets filePath at once, while the gallery path sets it later from its decode task.
        if (requestCode == CAPTURE_PHOTO && resultCode == RESULT_OK) {
            filePath = onCaptureImageResult(data)
        } else if (requestCode == OPEN_LIBRARY && resultCode == RESULT_OK) {
            onSelectFromGalleryResult(data)
        }
    }

     // Executes on activity attach
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A host that does not implement the callback interface fails here, when the fragment
            // attaches, instead of later when an update succeeds.
            mCallback = activity as NetworkListener.ProfileUpadteCallBack?
        } catch (e: ClassCastException) {
            throw ClassCastException(activity!!.toString() + " must implement TextClicked")
        }

    }

    // Adds menu items to the options menu
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // While this fragment is shown, the activity's settings and tips items are hidden and the
        // edit item is added with the title Update.
        val item = menu.findItem(R.id.action_settings)
        if (item != null) {
            item.setVisible(false)
        }

        inflater.inflate(R.menu.menu_edit, menu)
        val edit = menu.findItem(R.id.menu_edit)
        edit.setTitle("Update")
        val tips = menu.findItem(R.id.action_tips)
        if (tips != null) {
            tips.setVisible(false)
        }
    }

    // On create view  inflate Widget and adding click listeners
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.profile, container, false)
        // Assumes the host is a BaseActivity so that its support action bar can be retitled.
        val actionBar = if (activity != null) (activity as BaseActivity).supportActionBar else null
        if (actionBar != null) {
            actionBar.subtitle = ""
            actionBar.title = context!!.resources.getString(R.string.action_profile)
        }

        imgProfile = view.findViewById(R.id.profile_img)
        // The list is bound again from each new view.
        recyclerView = null
        // Stays null without a context. progressbarVisibility then does nothing.
        progressDialog = context?.let { KAProgressDialog.progressDialog(it) }

        checkPermission()
     
        // Same cast as in createDataList. It throws when no login data is stored.
        val loginData = Database.getInstance().getCustomObject("login_data") as LoginData
        // A new SignupData is made for each view, so edits that were never sent are lost when the
        // view is recreated.
        signupData = SignupData()
        signupData!!.mobNumber = loginData.mobileNumber
        signupData!!.name = loginData.name
        signupData!!.emailId = loginData.email
        signupData!!.dob = loginData.dob
        signupData!!.gender = loginData.gender

        // Without a stored URL the image keeps whatever the layout gives it.
        if (loginData.profileURL != null) {
            // Clears the flag that a successful update sets. The picture is loaded from the stored
            // URL either way.
            val isUpdated = Database.getInstance().isProfilePictureUpdated
            if (isUpdated) {
                Database.getInstance().isProfilePictureUpdated = !isUpdated
            }

            // Glide ties this load to the fragment's lifecycle, so it is dropped if the fragment
            // goes away first.
            Glide.with(this)
                    .load(loginData.profileURL!!)
                    .into(imgProfile!!)
        }

        imgProfile!!.setOnClickListener {
            if (bottomSheetDialog == null) {
                activity ?: return@setOnClickListener
                val view = activity!!.layoutInflater.inflate(R.layout.camera_bottom_sheet, null)
                bottomSheetDialog = BottomSheetDialog(activity!!)
                bottomSheetDialog!!.setContentView(view)

                // checkPermission() is true only when both storage permissions are denied. So the
                // gallery opens at once unless both are missing, and then a request is made first.
                view.findViewById<Button>(R.id.bottom_sheet_btn_library).setOnClickListener {
                    if (!checkPermission() || !checkPermission()) {
                        takeImageFromLibrary()
                    } else {
                        requestPermissionAndContinue()
                    }
                    bottomSheetDialog!!.dismiss()
                }

                // takeImageFromCamera makes its own camera-permission check.
                view.findViewById<Button>(R.id.bottom_sheet_btn_camera).setOnClickListener {
                    takeImageFromCamera()
                    bottomSheetDialog!!.dismiss()
                }
                view.findViewById<Button>(R.id.bottom_sheet_btn_cancel).setOnClickListener { bottomSheetDialog!!.dismiss() }
            }

            bottomSheetDialog!!.show()
        }

        // Without this call, onCreateOptionsMenu and the Update item would not be used for this
        // fragment.
        setHasOptionsMenu(true)
        // Runs after signupData is filled and before onResume, which binds the list.
        createDataList()
        return view
    }

     /**
     * On Select from gallery result to set recent image selected from gallery.
     */
    private fun onSelectFromGalleryResult(data: Intent?) {
        data ?: return
        try {
            val path = getRealPathFromURI(data.data)
            context ?: return
            // The bitmap sits in a one-element array so the listener below can read it. A null
            // decode, from a bad path or an unreadable file, skips the whole update and leaves
            // filePath unchanged.
            val bm = arrayOf(BitmapFactory.decodeFile(path))
            val stream = ByteArrayOutputStream()
            if (bm[0] != null) {
                // onBackground rotates the bitmap, compresses it and writes the cache file.
                // onPostExecute detaches the listener and puts a bitmap into the profile image.
                val imageDecodeTask = ImageDecodeTask()
                try {
                    imageDecodeTask.setListener (object : NetworkListener.ImageDecodeListener {
                        override fun onBackground() : Bitmap {
                            // The path is passed along with the bitmap so the orientation can be
                            // corrected for that file.
                            val bitmap = Utility.modifyOrientation(bm[0], path!!)
                            try {
                                // JPEG at quality 70, lower than the quality of 90 used for camera
                                // thumbnails.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream)
                                val f = File.createTempFile(fileName, null, activity!!.cacheDir)
                                val fos = FileOutputStream(f)
                                fos.write(stream.toByteArray())
                                fos.flush()
                                fos.close()
                                // filePath changes only after the file is fully written. On an
                                // IOException it keeps its previous value.
                                filePath = f.absolutePath
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }

                            return bitmap
                        }

                        override fun onPostExecute(bitmap: Bitmap) {
                            // The listener is detached before the view is touched.
                            imageDecodeTask.removeListener()
                            imgProfile!!.setImageBitmap(bitmap)
                        }
                    })
                    imageDecodeTask.execute()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

     /**
     * On deleting the fragment,clears the delete file from cache
     */
    override fun onDestroy() {
        super.onDestroy()
        // Runs deleteFileFromCache when the fragment is destroyed. It returns early if the
        // activity is already gone.
        deleteFileFromCache()
    }

     /**
     * On Deattach method clears the callback
     */
    override fun onDetach() {
        // Cleared before super.onDetach, so no later network callback can reach a detached host
        // through it.
        mCallback = null
        super.onDetach()
    }

     /**
     * Invokes on option item selected for the corresponding menu ids
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_edit -> {
                try {
                    // filePath is null when no photo was picked, and then only the text fields are
                    // sent. Any exception here is logged and the item still counts as handled.
                    if (performValidation()) {
                        updateInformation(filePath)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Returns true when both storage permissions are denied (Jelly Bean and above)
     */
    internal fun checkPermission(): Boolean {
        // True only when an activity exists, the API level is Jelly Bean or higher, and both WRITE
        // and READ storage are not granted. For example, READ granted with WRITE denied gives
        // false.
        return (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && ContextCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(activity!!, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    }

    /**
     * Requests the storage permissions, or opens the gallery when they are already granted
     */
    internal fun requestPermissionAndContinue() {
        val currentapiVersion = android.os.Build.VERSION.SDK_INT

        if (activity != null) {
            // Uses the same both-denied test as checkPermission. If either permission is granted,
            // the gallery opens directly in the else branch.
            if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(activity!!, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        && ActivityCompat.shouldShowRequestPermissionRationale(activity!!, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    if (currentapiVersion >= Build.VERSION_CODES.JELLY_BEAN) {
                        // The same request for both permissions is made whether or not a rationale
                        // should be shown. It uses PERMISSION_REQUEST_CODE, the code
                        // onRequestPermissionsResult checks.
                        ActivityCompat.requestPermissions(activity!!, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                                PERMISSION_REQUEST_CODE)
                    }
                } else {
                    if (currentapiVersion >= Build.VERSION_CODES.JELLY_BEAN) {
                        ActivityCompat.requestPermissions(activity!!, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                                PERMISSION_REQUEST_CODE)
                    }
                }
            } else {
                takeImageFromLibrary()
            }
        }
    }

    /**
     * Calling Gallery app for taking images from the device
     */
    internal fun takeImageFromLibrary() {
        val galleryIntent: Intent
        // Up to KitKat an openable GET_CONTENT picker for any image type is used. Later versions
        // pick straight from external MediaStore images. Either way the result returns with
        // OPEN_LIBRARY.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            galleryIntent = Intent()
            galleryIntent.type = "image/*"
            galleryIntent.action = Intent.ACTION_GET_CONTENT
            galleryIntent.addCategory(Intent.CATEGORY_OPENABLE)
        } else {
            galleryIntent = Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        }
        startActivityForResult(galleryIntent, OPEN_LIBRARY)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            // Empty arrays mean the request was interrupted, and then nothing happens.
            PERMISSION_REQUEST_CODE -> if (permissions.size != 0 && grantResults.size != 0) {
                var allPermissionsGranted = true
                // A single denied permission is enough to keep the gallery closed.
                for (grantResult in grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allPermissionsGranted = false
                    }
                }
                if (allPermissionsGranted) {
                    takeImageFromLibrary()
                }
            }

            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    // Loads or refreshes the profile list
    override fun onResume() {
        super.onResume()
        // Runs after onCreateView, so dataList and signupData are both set before the list is
        // bound.
        loadListView()
    }

    // Opens the camera to capture a profile photo
    fun takeImageFromCamera() {
        // Nothing is done when the fragment is detached.
        context ?: return
        // check if device has camera or not
        if (context!!.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // Open the Camera app incase you already have the permission.
            if (hasCameraPermission()) {
                // No output URI is given, so the camera app returns only a small bitmap in the
                // "data" extra, which onCaptureImageResult reads.
                val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                startActivityForResult(captureIntent, CAPTURE_PHOTO)
            } else {
                activity ?: return
                //Requests the camera permission.
                ActivityCompat.requestPermissions(activity!!,
                        arrayOf(Manifest.permission.CAMERA), REQUEST_CODE_CAMERA)
            }
        } else if (activity != null) {
            // On devices without a camera, a long snackbar is shown on the activity's
            // snackbar_layout view.
            val view = activity!!.findViewById<View>(R.id.snackbar_layout)
            val message = resources.getString(R.string.message_camera_not_exists)
            Utility.showSnackBar(view, message, Snackbar.LENGTH_LONG, null, null)
        }
    }

    /*Returns boolean corresponding to the status of camera permission.
       * @return true if the camera permission is granted or not needed.
    */
    private fun hasCameraPermission(): Boolean {
        // Before Marshmallow there are no runtime permissions, so the result is true. For example,
        // on API 22 this returns true whatever the manifest grants. It is also true when there is
        // no context.
        return !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null &&
                ContextCompat.checkSelfPermission(context!!, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)

    }

    /*
     When photo was captured from the inbuilt camera, the same process should be initiated to set on image view.
     * And should be compressed and assigned to the variable to upload in API call.
    */
    private fun onCaptureImageResult(data: Intent?): String? {
        activity ?: return null
        // Reads the thumbnail bitmap the camera put in the "data" extra.
        val thumbnail = data!!.extras!!.get("data") as Bitmap?
        var filePath: String? = null
        val bytes = ByteArrayOutputStream()
        if (thumbnail != null) {
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, bytes)
            try {
                val f = File.createTempFile(fileName, null, activity!!.cacheDir)
                val fo = FileOutputStream(f)
                fo.write(bytes.toByteArray())
                fo.flush()
                fo.close()
                // The image changes only after the file is written. On an IOException the view
                // keeps its old image and null is returned.
                imgProfile!!.setImageBitmap(thumbnail)
                filePath = f.absolutePath
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        return filePath
    }

    // performs validation and returns boolean accordingly
    private fun performValidation(): Boolean {
        // Focus is cleared first, so that a name still being typed is stored before it is checked.
        adapter!!.selectedEditText?.clearFocus()
        // The checks short-circuit in the order name, email, date of birth, gender. After the
        // first failure the later checks do not run.
        val isValidName = adapter!!.isValidName()
        adapter!!.hideKeyboard()
        return if (isValidName && adapter!!.isValidEmail() && adapter!!.isValidDOB() && adapter!!.isGenderSelected()) {
            true
        } else false

    }

    /**
     * Method to show/hide progress bar
     * @param visibility
     */
    private fun progressbarVisibility(visibility: Boolean) {
        try {
            if (activity != null) {
                // Posted to the UI thread so this can be called from any thread, including network
                // callbacks.
                activity!!.runOnUiThread(Runnable {
                    if (visibility) progressDialog?.show()
                    else progressDialog?.dismiss()
                })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

     /**
     * Method for updating the profile information and picture
     * @param filePath
     */
    private fun updateInformation(filePath: String?) {
        var map = HashMap<String, RequestBody>()

        // A picture part is added only when a photo was saved.
        if (filePath != null) {
            val file = File(filePath)
            val fileReqBody = RequestBody.create(MediaType.parse("image/*"), file)
            map["userpic\"; filename=\"profile.png\" "] = fileReqBody
        }

        val loginData = Database.getInstance().getCustomObject("login_data") as LoginData
        // Every text part comes from toString(), so a null value is sent as the text "null". For
        // example, a null dob becomes "null".
        val loginDataId = RequestBody.create(MediaType.parse("text/plain"), loginData.userId.toString())
        map["user_id"] = loginDataId
        val accessToken = RequestBody.create(MediaType.parse("text/plain"), Database.accessToken.toString())
        map["accesstoken"] = accessToken
        val deviceId = RequestBody.create(MediaType.parse("text/plain"), Utility.getDeviceId())
        map["appid"] = deviceId
        // Name, email, date of birth and gender come from signupData as the adapter left it, not
        // from the stored login data.
        val name = RequestBody.create(MediaType.parse("text/plain"), signupData!!.name.toString())
        map["name"] = name
        val emailId = RequestBody.create(MediaType.parse("text/plain"), signupData!!.emailId.toString())
        map["email"] = emailId
        val dob = RequestBody.create(MediaType.parse("text/plain"), signupData!!.dob.toString())
        map["dob"] = dob
        val gender = RequestBody.create(MediaType.parse("text/plain"), signupData!!.gender.toString())
        map["gender"] = gender

        // The dialog is shown before the call, and both callbacks hide it again.
        progressbarVisibility(true)
        WebRepo.callServiceForMultiPart(object : NetworkListener.Responsebridge {
            override fun onSuccess(response: JsonElement?, type: Request.RequestType?) {
                progressbarVisibility(false)

                try {
                    // The response is parsed again with org.json. A missing "error" key throws and
                    // falls to the catch, which shows the generic error.
                    val jsonObject = JSONObject(response.toString())
                    val error = jsonObject.getBoolean("error")

                    if (error) {
                        if (activity != null) {
                            val view = view!!.findViewById<View>(R.id.snackbar_layout)
                            val message = resources.getString(R.string.error_generic)
                            Utility.showSnackBar(view, message, Snackbar.LENGTH_LONG, null, null)
                        }
                    } else {
                        // The first element of "data" becomes the stored login data. The flag set
                        // next is cleared again by the next onCreateView.
                        Database.getInstance().saveLoginData(jsonObject.getJSONArray("data")[0] as JSONObject)
                        Database.getInstance().isProfilePictureUpdated = true
                        if (activity != null) {
                            val view = view!!.findViewById<View>(R.id.snackbar_layout)
                            val message = resources.getString(R.string.profile_updated)
                            Utility.showSnackBar(view, message, Snackbar.LENGTH_LONG, null, null)
                            // The host is notified only while the fragment is still attached.
                            mCallback!!.onProfileUpdate()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Only shows the generic error snackbar when the fragment still has its view.
                    if (view != null) {
                        val view = view!!.findViewById<View>(R.id.snackbar_layout)
                        val message = resources.getString(R.string.error_generic)
                        Utility.showSnackBar(view, message, Snackbar.LENGTH_LONG, null, null)
                    }
                }

            }

            override fun onFail(errorResponse: String?, type: Request.RequestType?, error: KAError) {
                progressbarVisibility(false)
                if (view != null) {
                    val view = view!!.findViewById<View>(R.id.snackbar_layout)
                    // The message comes from the KAError passed to onFail, and it must be
                    // non-null.
                    Utility.showSnackBar(view, error.errorMsg!!, Snackbar.LENGTH_LONG, null, null)
                }
            }
        }, Request.RequestType.REQUEST_TYPE_UPDATE_USER, map, Constant.RETRY_COUNT)
    }

     /**
     * Cell Type enums class
     */
    enum class CellType {
        CELL_TYPE_MOBILE_NUMBER,
        CELL_TYPE_NAME,
        CELL_TYPE_EMAIL_ID,
        CELL_TYPE_DOB,
        CELL_TYPE_GENDER
    }

    companion object {

        /**
         * Static Permission constants
         */
        const val PERMISSION_REQUEST_CODE = 200
        /**
         * The request code for the camera permission, passed to requestPermissions by
         * takeImageFromCamera.
         */
        const val REQUEST_CODE_CAMERA = 3

        /**
         * CAPTURE_PHOTO and OPEN_LIBRARY tell the two photo sources apart in onActivityResult.
         */
        private val CAPTURE_PHOTO = 1
        private val OPEN_LIBRARY = 2
    }
}
