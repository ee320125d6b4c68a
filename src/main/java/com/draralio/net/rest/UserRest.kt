/*
 * Wraps each user-related endpoint of UserService in a method that runs the Retrofit call
 * synchronously on an Anko background thread and reports the outcome on the main thread. Every
 * method follows the same path: the caller's params go through the inherited createSignParams, the
 * call is executed, and a per-endpoint handler object is handed to uiThread, either with the
 * Response or, after any exception, with only the error callback. The Retrofit service is created
 * lazily from the inherited mRetrofit and shared by all calls, and callers reach the class through
 * the synchronized lazy instance in the companion.
 */
package com.draralio.net.rest

import android.util.Log
import com.draralio.common.entity.BaseEntity
import com.draralio.net.entity.MusicListEntity
import com.draralio.net.entity.StatEntity
import com.draralio.net.entity.UserInfoEntity
import com.draralio.net.entity.UserListEntity
import com.draralio.net.entity.VideoListEntity
import com.draralio.net.service.UserService
import java.io.File
import kotlin.LazyThreadSafetyMode
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Holds no per-request state apart from the shared service; the success and error callbacks are
 * optional and are handed to the handlers unchanged, null included.
 */
class UserRest : AbstractRest() {

    /**
     * Built on first use, which is usually on a doAsync worker thread; Kotlin's default lazy mode
     * is synchronized, so two first calls racing from different workers still get one service
     * instance.
     */
    private val mService: UserService by lazy {
        mRetrofit.create(UserService::class.java)
    }

    /**
     * path is forwarded to UserService.getVideoList, so one method serves several list endpoints;
     * the call returns at once and the result arrives later through success or error on the main
     * thread.
     */
    fun getVideoList(path: String, params: MutableMap<String, String>,
                     success: ((VideoListEntity) -> Unit)? = null,
                     error: ((message: String) -> Unit)? = null) {
        // doAsync keeps only a weak reference to this object, and uiThread skips its block if that
        // reference is gone; the companion's instance holds a strong one, so callbacks from the
        // singleton are still delivered.
        doAsync {
            try {
                // execute() blocks this worker thread until a response or an exception arrives; in
                // Retrofit a non-2xx status still returns a Response here instead of throwing.
                val response = mService.getVideoList(path, createSignParams(params)).execute()
                // Only the callbacks move to the main thread. An exception thrown by a callback
                // happens later, outside this try, so it is not turned into a network error.
                // The handler checks the HTTP status and then the body's retcode.
                uiThread(GetVideoListResponseHandler(response, this@UserRest, error, success))
            } catch (exception: Exception) {
                // message can be null, for example for an exception created without one, so
                // toString, which at least names the exception's class, is logged instead.
                Log.e(TAG, exception.message ?: exception.toString())
                // Only the error callback is given here; no Response exists, so this handler
                // cannot see a status code or body.
                uiThread(GetVideoListErrorHandler(error))
            }
        }
    }

    /**
     * Sends the same request as getVideoList through the same service method; only the handler
     * types differ, so a change to the request must be made in both methods.
     */
    fun getVideoListPre(path: String, params: MutableMap<String, String>,
                     success: ((VideoListEntity) -> Unit)? = null,
                     error: ((message: String) -> Unit)? = null) {
        doAsync {
            try {
                val response = mService.getVideoList(path, createSignParams(params)).execute()
                uiThread(GetVideoListPreResponseHandler(response, this@UserRest, error, success))
            } catch (exception: Exception) {
                Log.e(TAG, exception.message ?: exception.toString())
                uiThread(GetVideoListPreErrorHandler(error))
            }
        }
    }

    /**
     * Unlike the two methods above, this takes no path and calls a separate service method,
     * getVideoListMid.
     */
    fun getVideoListMid(params: MutableMap<String, String>,
                     success: ((VideoListEntity) -> Unit)? = null,
                     error: ((message: String) -> Unit)? = null) {
        doAsync {
            try {
                val response = mService.getVideoListMid(createSignParams(params)).execute()
                uiThread(GetVideoListMidResponseHandler(response, this@UserRest, error, success))
            } catch (exception: java.lang.Exception) {
                Log.e(TAG, exception.message ?: exception.toString())
                uiThread(GetVideoListMidErrorHandler(error))
            }
        }
    }

    /**
     * The success callback receives a UserInfoEntity, the same type that thirdLoginUser,
     * getUserInfo, registerUser, lostPassword and updateUserInfo deliver.
     */
    fun loginUser(params: MutableMap<String, String>,
                  success: ((UserInfoEntity) -> Unit)? = null,
                  error: ((message: String) -> Unit)? = null) {
        doAsync {
            try {
                val response = mService.loginUser(createSignParams(params)).execute()
                uiThread(LoginUserResponseHandler(response, this@UserRest, error, success))
            } catch (exception: Exception) {
                Log.e(TAG, exception.message ?: exception.toString())
                uiThread(LoginUserErrorHandler(error))
            }
        }
    }

    fun thirdLoginUser(params: MutableMap<String, String>,
                  success: ((UserInfoEntity) -> Unit)? = null,
                  error: ((message: String) -> Unit)? = null) {
        doAsync {
            try {
                val response = mService.thirdLoginUser(createSignParams(params)).execute()
                uiThread(ThirdLoginResponseHandler(response, this@UserRest, error, success))
            } catch (exception: Exception) {
                Log.e(TAG, exception.message ?: exception.toString())
                // Named NetworkError like the error handlers of updateUserInfo and userDel, but
                // built the same way as every other error handler, from the error callback alone.
                uiThread(ThirdLoginNetworkErrorHandler(error))
            }
        }
    }

    fun getUserInfo(params: MutableMap<String, String>,
                       success: ((UserInfoEntity) -> Unit)? = null,
                       error: ((message: String) -> Unit)? = null) {
        doAsync {
            try {
                val response = mService.getUserInfo(createSignParams(params)).execute()
                uiThread(GetUserInfoResponse(response, this@UserRest, error, success))
            } catch (exception: Exception) {
                Log.e(TAG, exception.message ?: exception.toString())
                uiThread(GetUserInfoError(error))
            }
        }
    }

    fun registerUser(params: MutableMap<String, String>,
                     success: ((UserInfoEntity) -> Unit)? = null,
                     error: ((message: String) -> Unit)? = null) {
        doAsync {
            try {
                val response = mService.registerUser(createSignParams(params)).execute()
                uiThread(RegisterUserResponseHandler(response, this@UserRest, error, success))
            } catch (exception: Exception) {
                Log.e(TAG, exception.message ?: exception.toString())
                uiThread(RegisterUserErrorHandler(error))
            }
        }
    }

    fun lostPassword(params: MutableMap<String, String>,
                     success: ((UserInfoEntity) -> Unit)? = null,
                     error: ((message: String) -> Unit)? = null) {
        doAsync {
            try {
                val response = mService.lostPassword(createSignParams(params)).execute()
                uiThread(LostPasswordResponseHandler(response, this@UserRest, error, success))
            } catch (exception: Exception) {
                Log.e(TAG, exception.message ?: exception.toString())
                uiThread(LostPasswordErrorHandler(error))
            }
        }
    }

    /**
     * getCode, changePassword, collectMusic, likeVideo, followUser, blackUser and userDel all
     * report success with a plain BaseEntity rather than a payload type.
     */
    fun getCode(params: MutableMap<String, String>,
                success: ((BaseEntity) -> Unit)? = null,
                error: ((message: String) -> Unit)? = null) {
        doAsync {
            try {
                val response = mService.getCode(createSignParams(params)).execute()
                uiThread(GetCodeResponse(response, this@UserRest, error, success))
            } catch (exception: Exception) {
                Log.e(TAG, exception.message ?: exception.toString())
                uiThread(GetCodeError(error))
            }
        }
    }

    fun changePassword(params: MutableMap<String, String>,
                     success: ((BaseEntity) -> Unit)? = null,
                     error: ((message: String) -> Unit)? = null) {
        doAsync {
            try {
                val response = mService.changePassword(createSignParams(params)).execute()
                uiThread(ChangePasswordResponse(response, this@UserRest, error, success))
            } catch (exception: Exception) {
                Log.e(TAG, exception.message ?: exception.toString())
                uiThread(ChangePasswordError(error))
            }
        }
    }

    fun collectMusic(params: MutableMap<String, String>,
                     success: ((BaseEntity) -> Unit)? = null,
                     error: ((message: String) -> Unit)? = null) {
        doAsync {
            try {
                val response = mService.collectMusic(createSignParams(params)).execute()
                uiThread(CollectMusicResponse(response, this@UserRest, error, success))
            } catch (exception: Exception) {
                Log.e(TAG, exception.message ?: exception.toString())
                uiThread(CollectMusicError(error))
            }
        }
    }

    /**
     * The public name drops the word List, but the request goes to getCollectMusicList and the
     * result is a MusicListEntity.
     */
    fun getCollectMusic(params: MutableMap<String, String>,
                        success: ((MusicListEntity) -> Unit)? = null,
                        error: ((message: String) -> Unit)? = null) {
        doAsync {
            try {
                val response = mService.getCollectMusicList(createSignParams(params)).execute()
                uiThread(GetCollectMusicResponse(response, this@UserRest, error, success))
            } catch (exception: Exception) {
                Log.e(TAG, exception.message ?: exception.toString())
                uiThread(GetCollectMusicError(error))
            }
        }
    }

    fun likeVideo(params: MutableMap<String, String>,
                  success: ((BaseEntity) -> Unit)? = null,
                  error: ((message: String) -> Unit)? = null) {
        doAsync {
            try {
                val response = mService.likeVideo(createSignParams(params)).execute()
                uiThread(LikeVideoResponseHandler(response, this@UserRest, error, success))
            } catch (exception: Exception) {
                Log.e(TAG, exception.message ?: exception.toString())
                uiThread(LikeVideoErrorHandler(error))
            }
        }
    }

    fun followUser(params: MutableMap<String, String>, success: ((BaseEntity) -> Unit)? = null,
                   error: ((message: String) -> Unit)? = null) {
        doAsync {
            try {
                val response = mService.followUser(createSignParams(params)).execute()
                uiThread(FollowUserResponse(response, this@UserRest, error, success))
            } catch (exception: Exception) {
                Log.e(TAG, exception.message ?: exception.toString())
                uiThread(FollowUserError(error))
            }
        }
    }

    fun blackUser(params: MutableMap<String, String>, success: ((BaseEntity) -> Unit)? = null,
                   error: ((message: String) -> Unit)? = null) {
        doAsync {
            try {
                val response = mService.blackUser(createSignParams(params)).execute()
                uiThread(BlackUserResponse(response, this@UserRest, error, success))
            } catch (exception: Exception) {
                Log.e(TAG, exception.message ?: exception.toString())
                uiThread(BlackUserError(error))
            }
        }
    }

    /**
     * As with getVideoList, path selects the endpoint inside UserService.getUserList, and the same
     * params map is signed whatever the path.
     */
    fun getUserList(path: String, params: MutableMap<String, String>,
                    success: ((UserListEntity) -> Unit)? = null,
                    error: ((message: String) -> Unit)? = null) {
        doAsync {
            try {
                val response = mService.getUserList(path, createSignParams(params)).execute()
                uiThread(GetUserListResponseHandler(response, this@UserRest, error, success))
            } catch (exception: Exception) {
                Log.e(TAG, exception.message ?: exception.toString())
                uiThread(GetUserListErrorHandler(error))
            }
        }
    }

    /**
     * Keeps no result, like every method here, so repeated calls issue fresh requests and each one
     * gets its own handler.
     */
    fun getStat(params: MutableMap<String, String>,
                success: ((StatEntity) -> Unit)? = null,
                error: ((message: String) -> Unit)? = null) {
        doAsync {
            try {
                val response = mService.getStat(createSignParams(params)).execute()
                uiThread(GetStatResponse(response, this@UserRest, error, success))
            } catch (exception: Exception) {
                Log.e(TAG, exception.message ?: exception.toString())
                uiThread(GetStatError(error))
            }
        }
    }

    /**
     * Sends a multipart request instead of passing the signed map as an argument: each signed
     * param becomes a text form part, and an optional file is added as the part named avatar.
     */
    fun updateUserInfo(file: File?, params: MutableMap<String, String>,
                       success: ((UserInfoEntity) -> Unit)? = null,
                       error: ((message: String) -> Unit)? = null) {
        doAsync {
            try {
                // Building and reading the file happen inside the try. A failure there is reported
                // as a network error.
                val builder = MultipartBody.Builder()
                // Each key and value of the signed map becomes its own form field, added in the
                // map's iteration order.
                for ((key, value) in createSignParams(params)) {
                    builder.addFormDataPart(key, value)
                }
                // A null file or a path that does not exist is skipped without a message, so the
                // update still goes out with only the text fields; the file is read only later,
                // during execute(), so a file removed in between raises an IOException that lands
                // in the catch below.
                if (file != null && file.exists()) {
                    builder.addFormDataPart("avatar", file.name,
                            RequestBody.create(MediaType.parse("multipart/form-data"), file))
                }
                // OkHttp's build() throws IllegalStateException when there are no parts. With no
                // params and no file, the catch reports that as a network error. Only the parts
                // list is kept, so the builder's own content type is dropped.
                val response = mService.updateUserInfo(builder.build().parts()).execute()
                uiThread(UpdateUserInfoResponseHandler(response, this@UserRest, error, success))
            } catch (exception: Exception) {
                Log.e(TAG, exception.message ?: exception.toString())
                uiThread(UpdateUserInfoNetworkErrorHandler(error))
            }
        }
    }

    fun userDel(params: MutableMap<String, String>,
                     success: ((BaseEntity) -> Unit)? = null,
                     error: ((message: String) -> Unit)? = null) {
        doAsync {
            try {
                // Same shape as the other BaseEntity calls; the signed map is the only request
                // input.
                val response = mService.userDel(createSignParams(params)).execute()
                uiThread(UserDelResponseHandler(response, this@UserRest, error, success))
            } catch (exception: Exception) {
                Log.e(TAG, exception.message ?: exception.toString())
                uiThread(UserDelNetworkErrorHandler(error))
            }
        }
    }

    companion object {
        /**
         * lazy with SYNCHRONIZED runs UserRestInstance once under a lock, so every caller shares
         * one UserRest and therefore one service; UserRestInstance is used as the initializer
         * function and must return a UserRest.
         */
        val instance: UserRest by lazy(LazyThreadSafetyMode.SYNCHRONIZED, UserRestInstance)
    }
}
