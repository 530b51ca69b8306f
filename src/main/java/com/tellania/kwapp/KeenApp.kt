/*
 * Keeps the Application object in a companion field, assigned during construction, so other
 * classes reach it through get(); sharedPreferences builds one SecurePreferences store over
 * keen_prefs.xml on first use and returns that same store afterwards.
 */
package com.tellania.kwapp

import android.app.Application
import android.content.SharedPreferences
import com.securepreferences.SecurePreferences

class KeenApp : Application() {
    private var securePrefs: SecurePreferences? = null
    init {
        // 클래스 생성시 인스턴스 
        instance = this 
    }

    companion object {
        protected var instance: KeenApp? = null
        fun get(): KeenApp? {
            return this.instance
        }
    }

    val sharedPreferences: SharedPreferences get() {
        if (securePrefs == null)
            securePrefs = SecurePreferences(this, "", "keen_prefs.xml")
        return securePrefs!!
    }
}
