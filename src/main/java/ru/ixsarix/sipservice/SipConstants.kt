/*
 * Shared string keys for the intents built by SipCommand. PARAM_ names the extras and COMMAND_
 * names the actions, so the sender and the service have to use these same values.
 */
package ru.ixsarix.sipservice

object SipConstants {

    /**
     * Changing any key string breaks the pairing between SipCommand and whatever reads its
     * intents.
     */
    const val PARAM_ACCOUNT_DATA = "accountData"
    const val PARAM_NUMBER = "number"
    const val PARAM_CALL_ID = "callId"
    const val PARAM_VIDEO = "video"
    const val PARAM_DTMF = "dtmf"
    const val PARAM_SURFACE = "surface"
    const val PARAM_ROTATION = "rotation"
    const val PARAM_CODECS = "codec"
    const val PARAM_QUALITY = "videoQuality"
    const val PARAM_QOS_DSCP = "qos_dscp"

    /**
     * Each action value is distinct, so one intent selects exactly one command.
     */
    const val COMMAND_START = "start"
    const val COMMAND_STOP = "stop"
    const val COMMAND_MAKE_CALL = "makeCall"
    const val COMMAND_ACCEPT_CALL = "acceptCall"
    const val COMMAND_HANGUP_CALL = "hangupCall"
    const val COMMAND_HOLD_CALL = "holdCall"
    const val COMMAND_SEND_DTMF = "sendDtmf"
    const val COMMAND_CALL_STATUS = "callStatus"
    const val COMMAND_START_VIDEO_PREVIEW = "startVideoPreview"
    const val COMMAND_STOP_VIDEO_PREVIEW = "stopVideoPreview"
    const val COMMAND_SET_INCOMING_VIDEO = "setIncomingVideo"
    const val COMMAND_STOP_INCOMING_VIDEO = "stopIncomingVideo"
    const val COMMAND_STOP_ALL_VIDEO = "stopAllVideo"
    const val COMMAND_GET_CODECS = "getCodecs"
    const val COMMAND_SETUP_CODECS = "setupCodecs"

    const val CAMERA_FRONT_CAMERA = 1

    const val BROADCAST_MESSAGE = "SipMessage"

}
