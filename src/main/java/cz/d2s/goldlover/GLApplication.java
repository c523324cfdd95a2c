package cz.d2s.goldlover;

import android.app.Application;
import android.content.Context;

import org.acra.ACRA;
import org.acra.annotation.AcraCore;
import org.acra.annotation.AcraMailSender;

/**
 * Starts ACRA, whose reports (About's "send log") go out by mail. The recipient is left empty, so
 * the mail app asks for it; set it in mailTo below.
 */
@AcraCore
@AcraMailSender(mailTo = "")
public class GLApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ACRA.init(this);
    }
}
