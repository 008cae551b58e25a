/*
 * Client-side helpers that turn each service operation into an explicit Intent addressed to
 * SipService. Each one sets the action to one of the SipConstants command names and puts the
 * arguments in as extras under the PARAM keys. Every helper finishes with startService, so the
 * command is handed to the service and nothing is returned here; any outcome has to come back
 * another way, such as the service's broadcasts. Extras are typed, with the call id as an Int and
 * the DSCP value as a Short, so the reading side has to use matching keys and types.
 */
package ru.ixsarix.sipservice

import android.content.Context
import android.content.Intent
import android.view.Surface
import ru.ixsarix.sipservice.SipConstants.COMMAND_ACCEPT_CALL
import ru.ixsarix.sipservice.SipConstants.COMMAND_CALL_STATUS
import ru.ixsarix.sipservice.SipConstants.COMMAND_GET_CODECS
import ru.ixsarix.sipservice.SipConstants.COMMAND_HANGUP_CALL
import ru.ixsarix.sipservice.SipConstants.COMMAND_HOLD_CALL
import ru.ixsarix.sipservice.SipConstants.COMMAND_MAKE_CALL
import ru.ixsarix.sipservice.SipConstants.COMMAND_SEND_DTMF
import ru.ixsarix.sipservice.SipConstants.COMMAND_SETUP_CODECS
import ru.ixsarix.sipservice.SipConstants.COMMAND_SET_INCOMING_VIDEO
import ru.ixsarix.sipservice.SipConstants.COMMAND_START
import ru.ixsarix.sipservice.SipConstants.COMMAND_START_VIDEO_PREVIEW
import ru.ixsarix.sipservice.SipConstants.COMMAND_STOP
import ru.ixsarix.sipservice.SipConstants.COMMAND_STOP_ALL_VIDEO
import ru.ixsarix.sipservice.SipConstants.COMMAND_STOP_INCOMING_VIDEO
import ru.ixsarix.sipservice.SipConstants.COMMAND_STOP_VIDEO_PREVIEW
import ru.ixsarix.sipservice.SipConstants.PARAM_ACCOUNT_DATA
import ru.ixsarix.sipservice.SipConstants.PARAM_CALL_ID
import ru.ixsarix.sipservice.SipConstants.PARAM_CODECS
import ru.ixsarix.sipservice.SipConstants.PARAM_DTMF
import ru.ixsarix.sipservice.SipConstants.PARAM_NUMBER
import ru.ixsarix.sipservice.SipConstants.PARAM_QOS_DSCP
import ru.ixsarix.sipservice.SipConstants.PARAM_QUALITY
import ru.ixsarix.sipservice.SipConstants.PARAM_ROTATION
import ru.ixsarix.sipservice.SipConstants.PARAM_SURFACE
import ru.ixsarix.sipservice.SipConstants.PARAM_VIDEO

class SipCommand {

    companion object {

        /**
         * Account data is added only when it is non-null, so the START intent may carry just the
         * DSCP value; qosDscp is a Short and defaults to 0.
         */
        fun start(context: Context, accountData: SipAccountData?, qosDscp: Short = 0) {
            // Each helper builds an explicit intent, so only SipService receives it, whatever
            // intent filters other components declare.
            Intent(context, SipService::class.java).also {
                it.action = COMMAND_START
                if (accountData!=null)
                    it.putExtra(PARAM_ACCOUNT_DATA, accountData)
                it.putExtra(PARAM_QOS_DSCP, qosDscp)
                context.startService(it)
            }
        }

        /**
         * Sends only the STOP action, with no extras.
         */
        fun stop(context: Context) {
            Intent(context, SipService::class.java).also {
                it.action = COMMAND_STOP
                context.startService(it)
            }
        }

        /**
         * The number goes in exactly as given, and the video flag defaults to audio only.
         */
        fun makeCall(context: Context, number: String, video: Boolean = false) {
            Intent(context, SipService::class.java).also {
                it.action = COMMAND_MAKE_CALL
                it.putExtra(PARAM_NUMBER, number)
                it.putExtra(PARAM_VIDEO, video)
                context.startService(it)
            }
        }

        /**
         * callId selects the call to answer; video defaults to false.
         */
        fun acceptCall(context: Context, callId: Int, video: Boolean = false) {
            Intent(context, SipService::class.java).also {
                it.action = COMMAND_ACCEPT_CALL
                it.putExtra(PARAM_CALL_ID, callId)
                it.putExtra(PARAM_VIDEO, video)
                context.startService(it)
            }
        }

        /**
         * hangupCall, holdCall and callStatus differ only in their action, and each sends the call
         * id alone.
         */
        fun hangupCall(context: Context, callId: Int) {
            Intent(context, SipService::class.java).also {
                it.action = COMMAND_HANGUP_CALL
                it.putExtra(PARAM_CALL_ID, callId)
                context.startService(it)
            }
        }

        fun holdCall(context: Context, callId: Int) {
            Intent(context, SipService::class.java).also {
                it.action = COMMAND_HOLD_CALL
                it.putExtra(PARAM_CALL_ID, callId)
                context.startService(it)
            }
        }

        /**
         * The DTMF digits go as one string alongside the call id.
         */
        fun sendDtmf(context: Context, callId: Int, dtmf: String) {
            Intent(context, SipService::class.java).also {
                it.action = COMMAND_SEND_DTMF
                it.putExtra(PARAM_CALL_ID, callId)
                it.putExtra(PARAM_DTMF, dtmf)
                context.startService(it)
            }
        }

        fun callStatus(context: Context, callId: Int) {
            Intent(context, SipService::class.java).also {
                it.action = COMMAND_CALL_STATUS
                it.putExtra(PARAM_CALL_ID, callId)
                context.startService(it)
            }
        }

        /**
         * Surface is Parcelable, so it travels in the intent as an extra together with the
         * rotation value.
         */
        fun startVideoPreview(context: Context, callId: Int, surface: Surface, rotation: Int) {
            Intent(context, SipService::class.java).also {
                it.action = COMMAND_START_VIDEO_PREVIEW
                it.putExtra(PARAM_CALL_ID, callId)
                it.putExtra(PARAM_SURFACE, surface)
                it.putExtra(PARAM_ROTATION, rotation)
                context.startService(it)
            }
        }

        /**
         * Needs only the call id; the surface given to startVideoPreview is not sent again.
         */
        fun stopVideoPreview(context: Context, callId: Int) {
            Intent(context, SipService::class.java).also {
                it.action = COMMAND_STOP_VIDEO_PREVIEW
                it.putExtra(PARAM_CALL_ID, callId)
                context.startService(it)
            }
        }

        /**
         * Uses the same extras as startVideoPreview but sends them under the incoming-video
         * action.
         */
        fun setIncomingVideo(context: Context, callId: Int, surface: Surface, rotation: Int) {
            Intent(context, SipService::class.java).also {
                it.action = COMMAND_SET_INCOMING_VIDEO
                it.putExtra(PARAM_CALL_ID, callId)
                it.putExtra(PARAM_SURFACE, surface)
                it.putExtra(PARAM_ROTATION, rotation)
                context.startService(it)
            }
        }

        /**
         * Like stopVideoPreview, this passes only the call id.
         */
        fun stopIncomingVideo(context: Context, callId: Int) {
            Intent(context, SipService::class.java).also {
                it.action = COMMAND_STOP_INCOMING_VIDEO
                it.putExtra(PARAM_CALL_ID, callId)
                context.startService(it)
            }
        }

        /**
         * Carries only the call id besides the action.
         */
        fun stopAllVideo(context: Context, callId: Int) {
            Intent(context, SipService::class.java).also {
                it.action = COMMAND_STOP_ALL_VIDEO
                it.putExtra(PARAM_CALL_ID, callId)
                context.startService(it)
            }
        }

        /**
         * PARAM_VIDEO is reused here to choose video codecs rather than audio codecs.
         */
        fun getCodecs(context: Context, isVideoCodecs: Boolean = false) {
            Intent(context, SipService::class.java).also {
                it.action = COMMAND_GET_CODECS
                it.putExtra(PARAM_VIDEO, isVideoCodecs)
                context.startService(it)
            }
        }

        /**
         * codecs is passed as a single string; quality goes under PARAM_QUALITY and defaults to 0,
         * and isVideoCodecs defaults to audio.
         */
        fun setupCodecs(context: Context, codecs: String, isVideoCodecs: Boolean = false, quality: Int = 0) {
            Intent(context, SipService::class.java).also {
                it.action = COMMAND_SETUP_CODECS
                it.putExtra(PARAM_CODECS, codecs)
                it.putExtra(PARAM_VIDEO, isVideoCodecs)
                it.putExtra(PARAM_QUALITY, quality)
                context.startService(it)
            }
        }

    }

}
