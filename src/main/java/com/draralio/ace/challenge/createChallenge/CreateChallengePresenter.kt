/*
 * Runs the create screen. initData must run first: it copies the origin and challenge type from
 * the launching intent into the model and, for laboratories, relabels the inputs. clickOk checks
 * the trimmed fields and login before handing off to the model, which calls back into createOk.
 * With an empty origin the reply only picks a toast and may open the existing challenge. Otherwise
 * a locally built ChallengeInfoEntity is posted as an ADD_CHALLENGE event. Either way the activity
 * finishes.
 */
package com.draralio.ace.challenge.createChallenge

import android.content.Intent
import com.draralio.ace.base.BasePresenter
import com.draralio.ace.challenge.ChallengeActivity
import com.draralio.ace.umeng.UmengProxy
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import com.draralio.common.AppConfig
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.common.utils.UMengEventID
import com.draralio.net.entity.ChallengeInfoEntity
import com.draralio.net.entity.CreateChallengeEntity
import org.greenrobot.eventbus.EventBus

class CreateChallengePresenter(private val activity: CreateChallengeActivity) : BasePresenter(activity) {

    private val model by lazy {
        CreateChallengeModel(this)
    }

    fun initData() {
        model.from = activity.intent.getStringExtra(ArgumentKey.CHALLENGE_FROM.value) ?: ""
        // The as? cast turns a missing extra or a value of another type into the game default.
        model.challengeType = activity.intent.getSerializableExtra(ArgumentKey.CHALLENGE_TYPE.value) as? ArgumentValue
                ?: ArgumentValue.CHALLENGE_GAME

        if (model.challengeType == ArgumentValue.CHALLENGE_LABORATORY) {
            activity.editTitle.hint = "描述实验名称"
            activity.editContent.hint = "简单描述你的实验"
            activity.titleView.titleText.text = "发起实验"
        }
    }

    /**
     * The analytics event fires before validation, so taps rejected below are still counted.
     */
    fun clickOk() {
        if (model.challengeType == ArgumentValue.CHALLENGE_GAME) {
            UmengProxy.onEvent(activity, UMengEventID.CHALLENGE_CREATE_SUBMIT.value)
        } else {
            UmengProxy.onEvent(activity, UMengEventID.LAB_CREATE_SUBMIT.value)
        }

        val title = activity.editTitle.text.toString().trim()
        if (title.isEmpty()) {
            showToast(toastTitle + "标题不能是空")
            return
        }
        val content = activity.editContent.text.toString().trim()
        if (content.isEmpty()) {
            showToast(toastTitle + "的描述不能是空")
            return
        }

        // Login is checked only after both fields pass; a logged-out user gets a JUMP_LOGIN event
        // and nothing is sent.
        if (!AppConfig.isLogin) {
            EventBus.getDefault().post(EventMessage(EventType.JUMP_LOGIN))
            return
        }

        model.createChallenge(title, content)
    }

    fun createOk(entity: CreateChallengeEntity, title: String, content: String) {
        if (model.from.isEmpty()) {
            // A non-empty challengeID with status false opens that existing challenge. With status
            // true nothing is shown and the screen just finishes.
            if (entity.data.challengeID.isNotEmpty()) {
                if (!entity.data.status) {
                    showToast("${toastTitle}已存在，可以直接参与")
                    activity.startActivity(Intent(activity, ChallengeActivity::class.java)
                            .apply {
                                putExtra(ArgumentKey.CHALLENGE_ID.value, entity.data.challengeID)
                            })
                }
            } else {
                // With no challengeID, status tells a pending duplicate apart from a fresh
                // creation awaiting review.
                if (!entity.data.status) {
                    showToast("${toastTitle}已存在，请等待审核")
                } else {
                    showToast("创建成功，正在审核中")
                }
            }
        } else {
            // The caller came from another screen, so it builds a local copy of the new entry for
            // it to insert, with zero likes and users and the server's newChallengeID.
            val challengeInfoEntity = ChallengeInfoEntity()
            challengeInfoEntity.data.user = AppConfig.userEntity
            challengeInfoEntity.data.desc = content
            challengeInfoEntity.data.title = title
            // Uses the same 0 game / 1 laboratory mapping the model sends to the server.
            challengeInfoEntity.data.type = if (model.challengeType == ArgumentValue.CHALLENGE_GAME) 0 else 1
            challengeInfoEntity.data.likeNum = 0
            challengeInfoEntity.data.userNum = 0
            challengeInfoEntity.data.challengeID = entity.data.newChallengeID
            sendEvent(EventMessage(EventType.ADD_CHALLENGE, challengeInfoEntity))
        }

        activity.finish()
    }

    /**
     * Supplies the prefix for every type-specific toast, read from the model at call time.
     */
    private val toastTitle: String
        get() {
            return if (model.challengeType == ArgumentValue.CHALLENGE_LABORATORY) {
                "实验"
            } else {
                "挑战"
            }
        }
}
