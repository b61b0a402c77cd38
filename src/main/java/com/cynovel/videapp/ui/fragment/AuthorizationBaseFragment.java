/*
 * Tracks for each phone number when a verification SMS was last sent and how many have been sent,
 * so authorization screens can limit resends. The map is static, so all subclasses and instances
 * share one history for the life of the process; the first constructed instance creates it.
 * Callers record each send with setLastSmsSend and ask isTimeOutSmsSend before sending again.
 */
package com.cynovel.videapp.ui.fragment;

import com.cynovel.videapp.CommonDeff;

import java.util.Date;
import java.util.HashMap;

public class AuthorizationBaseFragment extends BaseFragment {

    /**
     * Per-phone record: the time of the last send, in epoch milliseconds, and the number of sends
     * so far.
     */
    class CountSms {
        private Long time;
        private int  count;

        CountSms(Long time, int count) {
            this.time = time;
            this.count = count;
        }

        public Long getTime() {
            return time;
        }

        public void setTime(Long time) {
            this.time = time;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }
    static protected HashMap<String, CountSms> sPhoneSendSms;
    protected final static int SMS_TIME_OUT = CommonDeff.SMS_TIME_OUT;

    public AuthorizationBaseFragment() {
        // Created once and kept across instances, so counts survive when a fragment is recreated.
        if (sPhoneSendSms == null) {
            sPhoneSendSms = new HashMap<String, CountSms>();
        }
    }

    /**
     * Milliseconds since the last recorded send to this phone, or 0 when none was recorded.
     */
    protected Long getLastSmsSend(String phone) {
        Long result = 0L;
        if (sPhoneSendSms.get(phone) != null) {
            Date currentDate = new Date(System.currentTimeMillis());
            result = (currentDate.getTime() - sPhoneSendSms.get(phone).getTime());
        }
        return result;
    }

    protected void setLastSmsSend(String phone) {
        Date currentDate = new Date(System.currentTimeMillis());

        CountSms count = sPhoneSendSms.get(phone);
        if (count != null) {
            count.setTime(currentDate.getTime());
            count.setCount(count.getCount() + 1);
            sPhoneSendSms.put(phone, count);
        } else {
            // First send to a phone starts its count at 1.
            sPhoneSendSms.put(phone, new CountSms(currentDate.getTime(), 1));
        }
    }

    protected Boolean isTimeOutSmsSend(String phone) {
        Date currentDate = new Date(System.currentTimeMillis());
        Long timeSend = 0L;
        CountSms countSms = sPhoneSendSms.get(phone);
        if (countSms != null) {
            timeSend = countSms.getTime();
            // A phone with one recorded send may send again at once, so the first resend is never
            // delayed.
            if (countSms.getCount() <= 1) {
                return true;
            }
        }

        Long answer = currentDate.getTime() - timeSend;

        // From the second send on, the elapsed time must reach SMS_TIME_OUT. For example, with a
        // 60000 ms timeout, a phone sent to twice with the last send 30000 ms ago gets false.
        if (answer >= SMS_TIME_OUT) {
            return true;
        }

        return false;
    }
}
