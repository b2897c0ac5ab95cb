/*
 * Either signs the user in to a remote auth service or clears the stored credentials, depending on
 * the ARG_AUTH argument. In authorize mode, the submit button encrypts the typed password with an
 * RSA public key read from the app's assets. It form-encodes the result with the username and
 * posts it through AWSHTTPOperation.post_secure to the URL in R.string.garmin_auth. A response
 * whose status is Success with a non-empty message stores the encrypted password and the username
 * in UserSetting, then closes the screen after an alert. In the other mode, the cached username
 * and password are set to null and the fragment removes itself from the back stack.
 */
package com.zenrino.marlin.Fragment.MySetting

import android.os.Bundle
import android.os.Handler
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zenrino.marlin.Object.Settings.UserSetting
import com.zenrino.marlin.R
import com.zenrino.marlin.SystemHelper.SystemHelper
import com.zenrino.marlin.SystemHelper.alert
import com.zenrino.platysensaws.AWSHTTPOperation
import com.zenrino.platysensaws.nosql.AWSHTTPOperationListener
import java.net.URLEncoder
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import org.json.JSONException
import org.json.JSONObject

/**
 * Fragment to enter Garmin authentication, and save them to shared prefs
 */
class GarminAuthFragment : Fragment() {

    /**
     * True shows the sign-in form, while false clears the credentials and leaves at once; it stays
     * false when no arguments are set.
     */
    private var mAuthorize = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            mAuthorize = it.getBoolean(ARG_AUTH, false)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_garmin_auth, container, false)

        val submitButton = view.findViewById<Button>(R.id.submit_garmin_button)
        val garminUsername = view.findViewById<TextView>(R.id.garmin_username)
        val garminPassword = view.findViewById<TextView>(R.id.garmin_password)
        val progress = view.findViewById<ProgressBar>(R.id.login_progress)
        // Disables the inputs and the submit button while a request is pending, and re-enables
        // them on every exit path below.
        fun showProgress(show: Boolean) {
            progress.visibility = if (show) View.VISIBLE else View.GONE
            submitButton.isEnabled = !show
            garminUsername.isEnabled = !show
            garminPassword.isEnabled = !show
        }

        if (mAuthorize) {
            // The key bytes are read once, when the view is created, and every submit reuses them.
            val key = context?.assets?.open("garmin_auth_publickey.der")
            val der = SystemHelper.readFully(key).toByteArray()

            submitButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {

                    // An empty username or password makes the button do nothing, without any
                    // alert.
                    if (!garminUsername.text.isNullOrEmpty() && !garminPassword.text.isNullOrEmpty()) {

                        showProgress(true)
                        // Try to encrypt password
                        if (key == null) {
                            showProgress(false)
                            this@GarminAuthFragment.alert(
                                    getString(R.string.Error),
                                    getString(R.string.garmin_error_encrypt_password),
                                    getString(R.string.OK))
                            return
                        }
                        val plainPassword = garminPassword.text.toString()
                        // Yields null when encryption fails, which leads to the alert below.
                        val encPassword = plainPassword.encryptWithPublicKey(der)
                        // Show alert if unable to encrypt
                        if (encPassword == null) {
                            showProgress(false)
                            this@GarminAuthFragment.alert(
                                    getString(R.string.Error),
                                    getString(R.string.garmin_error_encrypt_password),
                                    getString(R.string.OK))
                            return
                        }
                        // Send password and username to the Garmin auth service
                        val plainUsername = garminUsername.text.toString()
                        // Builds a body like username=...&password=..., with each part URL-encoded
                        // so the +, /, = and line breaks of the Base64 text survive transport.
                        val data = hashMapOf(
                                "username" to plainUsername,
                                "password" to encPassword
                        ).toPOSTDataString()
                        AWSHTTPOperation(object : AWSHTTPOperationListener {
                            override fun AWSHTTPOperationListenerDone(response: String?) {
                                // A null response gets an error alert with no message; progress is
                                // reset at the end of the callback.
                                if (response == null) {
                                    this@GarminAuthFragment.alert(
                                            getString(R.string.Error),
                                            null,
                                            getString(R.string.OK))
                                }
                                response?.let {
                                    Log.d(this@GarminAuthFragment.javaClass.simpleName, it)
                                    // A reply that is not valid JSON is treated as an empty
                                    // object, which falls through to the failure alert.
                                    val json = try { JSONObject(it) } catch (e: JSONException) { JSONObject() }
                                    // Success requires both the Success status and a non-empty
                                    // message; anything else counts as a failed sign-in.
                                    if (json.optString("status") == "Success" &&
                                            !(json.optString("message").isEmpty())) {
                                        // Save encrypted password, not plain
                                        val settings = UserSetting(context)
                                        settings.cacheGarminPassword = encPassword
                                        settings.cacheGarminUsername = plainUsername

                                        this@GarminAuthFragment.alert(
                                                getString(R.string.garmin_auth_done_title),
                                                getString(R.string.garmin_auth_done_msg),
                                                getString(R.string.OK)) {
                                            fragmentManager?.popBackStackImmediate()
                                        }
                                        showProgress(false)
                                        // Returns here because progress was already reset on this
                                        // path, so the failure alert below is skipped.
                                        return
                                    }

                                    // Show alert when unable to sign-up
                                    this@GarminAuthFragment.alert(
                                            getString(R.string.garmin_sumbit_fail),
                                            null,
                                            getString(R.string.OK))
                                }
                                showProgress(false)
                            }
                        }).post_secure(getString(R.string.garmin_auth), data)
                    }
                }
            })
        } else {
            // De-authorize path: both cached values are cleared before the screen closes.
            UserSetting(context).apply {
                cacheGarminPassword = null
                cacheGarminUsername = null
            }
            // The pop is posted to run after onCreateView returns, rather than during view
            // creation.
            Handler().post {
                fragmentManager?.popBackStackImmediate()
            }
        }
        return view
    }

    /**
     * Joins the entries as key=value pairs separated by &, URL-encoding both sides as UTF-8, in
     * the HashMap's iteration order. For example, {a: "x y"} gives a=x+y, and an empty map gives
     * an empty string.
     */
    fun HashMap<String, String>.toPOSTDataString(): String {
        var first = true
        val result = StringBuilder()
        for (entry in this.entries) {
            if (first) first = false
            else result.append("&")
            result.append(URLEncoder.encode(entry.key, "UTF-8"))
            result.append("=")
            result.append(URLEncoder.encode(entry.value, "UTF-8"))
        }
        return result.toString()
    }

    /**
     * Reads keyBytes as an X.509-encoded RSA public key, encrypts the string's UTF-8 bytes with
     * PKCS#1 v1.5 padding and returns the result as Base64 text. Any failure, such as a bad key or
     * input too long for the key size, is logged and returns null.
     */
    fun String.encryptWithPublicKey(keyBytes: ByteArray) : String? {
        try {
            val keySpec = X509EncodedKeySpec(keyBytes)
            val publicKey = KeyFactory.getInstance("RSA").generatePublic(keySpec)
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING")
            cipher.init(Cipher.ENCRYPT_MODE, publicKey)
            val secret = cipher.doFinal(this.toByteArray())
            return Base64.encodeToString(secret, Base64.DEFAULT)
        } catch (e: Exception) {
            Log.e(GarminAuthFragment::class.java.simpleName,
                    e.message ?: "")
        }
        return null
    }

    companion object {
        /**
         * Bundle key for the authorize flag read in onCreate.
         */
        const val ARG_AUTH = "ARG_AUTH"

        /**
         * Generate new instance of GarminAuthFragment
         *
         * @param authorize If to authorize, or go directly to de-auth
         * @return A new instance of fragment GarminAuthFragment
         */
        @JvmStatic
        fun newInstance(authorize: Boolean) =
                GarminAuthFragment().apply {
                    // Kept in the arguments, so the flag is read again after the fragment is
                    // recreated.
                    arguments = Bundle().apply {
                        putBoolean(ARG_AUTH, authorize)
                    }
                }
    }
}
