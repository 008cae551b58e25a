/*
 * Extends the pjsua2 endpoint so it reports IP-change progress through SipService broadcasts.
 */
package ru.ixsarix.sipservice

import org.pjsip.pjsua2.Endpoint
import org.pjsip.pjsua2.OnIpChangeProgressParam

class SipEndpoint(val service: SipService) : Endpoint() {

    override fun onIpChangeProgress(prm: OnIpChangeProgressParam) {
        super.onIpChangeProgress(prm)

        // Notify the service about network change
        prm.run {
            // Any nonzero status counts as failure: all calls are hung up before the failure
            // broadcast, and the op check is skipped.
            if (status!=0) {
                hangupAllCalls()
                service.broadcast(":reconnect failed")

            } else if (op==6) {
                // IP change operation completed
                service.broadcast(":reconnect success")

            }
        }

    }

}
