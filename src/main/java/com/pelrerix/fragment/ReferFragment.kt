/*
 * Shows the signed-in user's referral screen, with the referral code, share and copy actions,
 * terms link and earned coins. When the activity is created, one JSON payload goes out in two
 * requests, one for the code and one for the coins. Both replies come back through onSuccess or
 * onFail and are told apart by request type. Each reply overwrites referModel and switches the
 * layout between the referral content and an error view. The error view's retry button sends both
 * requests again, and whichever reply arrives first dismisses the progress dialog.
 */
package com.pelrerix.fragment

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.pelrerix.R
import com.pelrerix.activity.BaseActivity
import com.pelrerix.database.Database
import com.pelrerix.misc.Constant
import com.pelrerix.misc.KAProgressDialog
import com.pelrerix.misc.Utility
import com.pelrerix.model.LoginData
import com.pelrerix.model.ReferModel
import com.pelrerix.model.ReferPayLoadModel
import com.pelrerix.network.KAError
import com.pelrerix.network.NetworkListener
import com.pelrerix.network.Request
import com.pelrerix.network.WebRepo
import java.util.regex.Pattern

class ReferFragment : Fragment(), NetworkListener.Responsebridge {

    /**
     * Stays null if there was no context when the view was created, and then showing or dismissing
     * it does nothing.
     */
    private var progressDialog: Dialog? = null
    private lateinit var referModel: ReferModel
    private var isFromActionBar = false
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // onCreateView has already run at this point, so progressDialog is set before the requests
        // start.
        loadReferral()
        super.onActivityCreated(savedInstanceState)
    }

    private fun loadReferral() {
        // Needs login data stored under "login_data" with a user id, and an access token. A
        // missing value makes the cast or a !! throw here.
        val loginData = Database.getInstance().getCustomObject("login_data") as LoginData
        val referPayLoadModel = ReferPayLoadModel(loginData.userId!!, Database.accessToken!!, Utility.getDeviceId())
        val gson = Gson()
        val payloadJson = gson.toJson(referPayLoadModel)
        val map = HashMap<String, String>()
        // The whole payload goes as one JSON string under the single key "data".
        map["data"] = payloadJson
        progressbarVisibility(true)
        // Both requests share the same map, and their replies may arrive in either order, so
        // onSuccess handles each order.
        WebRepo.callService(this, Request.RequestType.REQUEST_TYPE_GET_REFER_CODE, map, Constant.RETRY_COUNT)
        WebRepo.callService(this, Request.RequestType.REQUEST_TYPE_GET_REFER_COIN, map, Constant.RETRY_COUNT)
    }


    private fun progressbarVisibility(visibility: Boolean) {
        try {
            // The dialog is posted to the activity's UI thread; when the fragment has no activity,
            // nothing is posted.
            activity?.runOnUiThread { if (visibility) progressDialog?.show() else progressDialog?.dismiss() }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // findItem returns null when the menu has no tips action, so the item is only hidden when
        // it exists.
        val item = menu.findItem(R.id.action_tips)
        if (item != null) item.isVisible = false

    }

    private fun setError(kaError: KAError?) {
        requireView().findViewById<Button>(R.id.errot_btn_retry).visibility = View.VISIBLE
        // Only a no-network error gets the no_internet image. Any other error, or a null one, gets
        // server_error, and for null the text is set to null.
        if (kaError != null && kaError.errorCode.equals(KAError.ERROR_NO_NETWORK, ignoreCase = true)) {
            requireView().findViewById<TextView>(R.id.error_text).text = kaError.errorMsg
            requireView().findViewById<ImageView>(R.id.error_image).setImageResource(R.drawable.no_internet)
        } else {
            requireView().findViewById<TextView>(R.id.error_text).text = kaError?.errorMsg
            requireView().findViewById<ImageView>(R.id.error_image).setImageResource(R.drawable.server_error)
        }
    }


    /**
     * Exactly one of the content layout and the error view is visible after each call.
     */
    private fun setListVisibility(visibility: Boolean) {

        if (!visibility) {
            requireView().findViewById<LinearLayout>(R.id.refer_lay).visibility = View.GONE
            this.requireView().findViewById<RelativeLayout>(R.id.error_view).visibility = View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.refer_lay).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.error_view).visibility = View.GONE
        }
    }


    private fun showErrorView(error: KAError?) {
        // The listener is set again on each error, and retry sends both requests again, not just
        // the one that failed.
        requireView().findViewById<Button>(R.id.errot_btn_retry).setOnClickListener {
            loadReferral()

        }
        setError(error)
        setListVisibility(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_refer, container, false)
        val supportActionBar = if (activity != null)
            (activity as BaseActivity).supportActionBar
        else {
            null
        }
        if (supportActionBar != null) {
            supportActionBar.setSubtitle("")
            supportActionBar.setTitle(context?.resources?.getString(R.string.app_refer))
        }
        // The dialog is built once per view creation and reused for every load, including retries.
        progressDialog = if (context != null) KAProgressDialog.progressDialog(context!!) else null
        val args = arguments
        if (args != null) {
            // getBoolean returns false when the key is absent.
            isFromActionBar = args.getBoolean("is_from_actionbar")
        }
        (activity as BaseActivity).setBadge(Database.getInstance().cartItemCount)

        setHasOptionsMenu(true)
        return rootView
    }


    /**
     * A failure of either request switches to the error view, even when the other request has
     * already filled the content.
     */
    override fun onFail(message: String?, type: Request.RequestType?, error: KAError) {
        progressbarVisibility(false)
        // Nothing is shown once the view is gone, e.g. after the user left while the request ran.
        view ?: return
        // The snackbar anchor is looked up in the activity's layout, not in this fragment's view.
        val sbView = activity!!.findViewById<View>(R.id.snackbar_layout)
        val errorMsg = resources.getString(R.string.error_generic)
        Utility.showSnackBar(sbView, errorMsg, Snackbar.LENGTH_LONG, null, null)
        showErrorView(error)

    }

    override fun onSuccess(response: JsonElement?, type: Request.RequestType?) {
        progressbarVisibility(false)
        view ?: return
        val gson = Gson()
        try {
            // Both reply types are parsed as ReferModel, and each reply replaces the model from
            // the other.
            referModel = gson.fromJson(response, ReferModel::class.java)
            // A null type throws at type!!, which lands in the catch below and shows the error
            // view.
            if (type!! == Request.RequestType.REQUEST_TYPE_GET_REFER_CODE && !referModel.error) {
                referModel.let {

                    val referData = referModel.message
                    requireView().findViewById<TextView>(R.id.title).text = referData.title
                    requireView().findViewById<TextView>(R.id.sub_title).text = referData.subtitle
                    requireView().findViewById<TextView>(R.id.content2).text = referData.content2
                    // This text also tells the coin branch that the code reply has already
                    // arrived.
                    requireView().findViewById<TextView>(R.id.refer_code).text = referData.referrer_code

                    span(requireView().findViewById(R.id.content1), referData.content1)
                    span(requireView().findViewById(R.id.content2), referData.content2)

                    requireView().findViewById<TextView>(R.id.share_text).setOnClickListener() {

                        val sendIntent = Intent()
                        sendIntent.action = Intent.ACTION_SEND
                        sendIntent.putExtra(Intent.EXTRA_TEXT, referData.sms)
                        sendIntent.type = "text/plain"
                        // Passing null gives the chooser no title.
                        val shareIntent = Intent.createChooser(sendIntent, null)
                        startActivity(shareIntent)
                    }

                    requireView().findViewById<TextView>(R.id.refer_code).setOnClickListener() {

                        val clipboard = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // The copied text is the code from this reply, not the current text of the
                        // view.
                        clipboard.setPrimaryClip(ClipData.newPlainText("Referral Code", referData.referrer_code))
                        val sbView = requireView().findViewById<View>(R.id.snackbar_layout)
                        val copiedMsg = resources.getString(R.string.message_refer_code_copy)
                        Utility.showSnackBar(sbView, copiedMsg, Snackbar.LENGTH_LONG, null, null)
                    }

                    requireView().findViewById<TextView>(R.id.term).setOnClickListener() {

                        try {
                            // Failures to open the terms URL, for example when no app can handle
                            // it, are swallowed.
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(referData.url)))
                        } catch (e: Exception) {
                        }
                    }
                    setListVisibility(true)
                }
                return
            } else if (type == Request.RequestType.REQUEST_TYPE_GET_REFER_COIN && !referModel.error) {
                referModel.let {
                    // The coins row is visible only for a positive count, but the amount text
                    // below is set either way.
                    if ( referModel.message.coins > 0) {
                        requireView().findViewById<RelativeLayout>(R.id.refer_amout_lay).visibility = View.VISIBLE
                    } else {
                        requireView().findViewById<RelativeLayout>(R.id.refer_amout_lay).visibility = View.GONE
                    }
                    requireView().findViewById<TextView>(R.id.refer_ammout).text = String.format(activity!!.resources.getString(R.string.price), referModel.message.coins)
                    // The referral is shown once the code reply has filled it; until then an error
                    // view that the code request left stays.
                    if (requireView().findViewById<TextView>(R.id.refer_code).text.isNotEmpty()) setListVisibility(true)
                }
                return
            }

            // Reached when a reply has its error flag set, so the user gets both a snackbar and
            // the error view.
            val sbView = activity!!.findViewById<View>(R.id.snackbar_layout)
            val errorMsg = resources.getString(R.string.error_generic)
            Utility.showSnackBar(sbView, errorMsg, Snackbar.LENGTH_LONG, null, null)
            val kaError = KAError()
            kaError.errorMsg = resources.getString(R.string.error_generic)
            kaError.errorCode = KAError.ERROR_COMMON
            showErrorView(kaError)
        } catch (ex: Exception) {
            // Parse failures end here. The error view is shown without a snackbar.
            val kaError = KAError()
            kaError.errorMsg = resources.getString(R.string.error_generic)
            kaError.errorCode = KAError.ERROR_COMMON
            showErrorView(kaError)
        }

    }

    // Bolds the last number in the text and the "Rs" currency prefix.
    fun span(textView: TextView, value: String) {
        val spannableString = SpannableString(value)
        // Every match is scanned and start and end keep only the last one. For "Earn Rs.50 per 3
        // invites" that is "3" at 15 to 16. With no digits, both stay 0 and the bold span is
        // empty.
        val matcher = Pattern.compile("\\d+").matcher(value)
        var start = 0
        var end = 0
        while (matcher.find()) {
            start = matcher.start()
            end = matcher.end()
        }

        val numberBold: StyleSpan = StyleSpan(Typeface.BOLD)
        // Two span objects are needed because setting an already-attached span again moves it
        // instead of adding a second one.
        val currencyBold: StyleSpan = StyleSpan(Typeface.BOLD)
        spannableString.setSpan(numberBold, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // This span covers only the two letters "R" and "s". In the example, indexOf gives 5, so
        // indexes 5 to 7 are bold. Without "Rs." in the text, indexOf returns -1 and setSpan
        // throws, which in onSuccess leads to the error view.
        spannableString.setSpan(currencyBold, value.indexOf("Rs.", 0), value.indexOf("Rs.", 0) + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        textView.text = spannableString

    }
}
