/*
 * Builds the login POST body for D-Contents. It encrypts the stored serial with a password,
 * URL-encodes it, and requests a token from ENDPOINT on a background dispatcher. On success it
 * hands serial, token and role as form bytes to the callback. A missing response body or an
 * unparseable reply becomes GetToken.Error and ends in onError.
 */
package jp.co.obranix.consumer.ifilter.browser

import http.HttpRequest
import java.net.URLEncoder
import jp.co.obranix.consumer.ifilter.util.AppUtil
import jp.co.obranix.consumer.ifilter.util.PasswordCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import settings.common

/**
 * D-Contents連携用クライアントクラス
 */
object DContentsClient {
    /** The token server: a setting, which tests point at a local server. */
    @JvmField var ENDPOINT = "https://api/token"
    const val PASSWORD = "PASSWORD_PLACEHOLDER"
    private const val TIMEOUT_MILLISECONDS = 10000
    private const val LOGIN_ROLE = "GUEST"

    /**
     * Result of the token request: either the token string or a single error value with no detail.
     */
    sealed class GetToken {
        data class Success(val token: String) : GetToken()
        object Error : GetToken()
    }

    interface Callback {
        fun onSuccess(data: ByteArray)
        fun onError()
    }

    @JvmStatic
    fun fetchLoginPostData(callback: Callback) {
        // Runs in GlobalScope on the main dispatcher, so the callback is invoked on the main
        // thread and the work is not cancelled with any screen; only the token request moves off
        // the main thread.
        GlobalScope.launch(Dispatchers.Main) {
            val serial = getEncodedEncryptedSerial()
            when (val result = getToken(serial)) {
                is GetToken.Success -> {
                    val postData = getLoginPostData(serial, result.token)
                    callback.onSuccess(postData)
                }
                is GetToken.Error -> {
                    callback.onError()
                }
            }
        }
    }

    // シリアルを暗号化してURLエンコードする
    private fun getEncodedEncryptedSerial(): String {
        val serial = common.getString("SERIALID")
        val cipher = PasswordCipher.instance

        // A fresh 16 random bytes are passed on each call, so the same serial encrypts to
        // different text each time.
        val encryptedBinary = cipher.encryptWithPassword(serial, PASSWORD, cipher.randomBytes(16))

        return URLEncoder.encode(encryptedBinary, "utf-8")
    }

    private fun getLoginPostData(serial: String, token: String): ByteArray {
        // The serial arrives already URL-encoded from getEncodedEncryptedSerial, so only the token
        // is encoded here.
        val data = "serial=$serial&token=${URLEncoder.encode(token, "utf-8")}&role=$LOGIN_ROLE"
        return data.toByteArray()
    }

    // サーバーにtoken要求
    private suspend fun getToken(serial: String): GetToken {
        return withContext(Dispatchers.Default) {
            fetchToken(serial)
        }
    }

    private fun fetchToken(serial: String): GetToken {
        val request = HttpRequest(ENDPOINT)
        request.setTimeout(TIMEOUT_MILLISECONDS)
        request.setBody("serial=$serial".toByteArray())
        val response = request.getResponseBody()
        val responseString = if (null == response) null
            else AppUtil.bytesToString(response, 0, response.size)

        // A null body, treated as a communication failure, maps to Error.
        if (null == responseString) {
            // 通信異常
            return GetToken.Error
        }

        return try {
            val json = JSONObject(responseString)
            // Example: {"token":["abc"]} gives Success("abc"); a missing key or an empty array
            // raises JSONException and yields Error.
            val token = json.getJSONArray("token").get(0) as String
            GetToken.Success(token)
        } catch (e: JSONException) {
            GetToken.Error
        }
    }
}
