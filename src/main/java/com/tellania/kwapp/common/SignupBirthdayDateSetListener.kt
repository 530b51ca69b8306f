/*
 * Formats the date chosen in a DatePickerDialog as year-month-day, padding the month and day to
 * two digits. It then posts the result on EventBus tagged EB_CALENDAR_SELECTED_BIRTHDAY. A single
 * object instance serves every dialog that uses it.
 */
package com.tellania.kwapp.common

import android.app.DatePickerDialog
import android.widget.DatePicker

import com.tellania.kwapp.AppConstant
import com.tellania.kwapp.model.MessageRoute

import org.greenrobot.eventbus.EventBus

internal object SignupBirthdayDateSetListener : DatePickerDialog.OnDateSetListener{
    override fun onDateSet(datePicker: DatePicker, yearParam: Int, monthParam: Int, dayParam: Int) {
        val year: Int = datePicker.year
        // DatePicker months are zero-based, so 1 is added. For example, 5 March 1990 gives month
        // 2+1=3 and the string "1990-03-05".
        val month:Int = datePicker.month+1
        val day = datePicker.dayOfMonth

        val sM: String = if(month < 10){
            "0$month"
        }else{
            "$month"
        }

        val sD: String = if(day < 10){
            "0$day"
        }else{
            "$day"
        }

        val selectedDate = "$year" + "-" + sM + "-" + sD
        EventBus.getDefault().post(MessageRoute(AppConstant.EB_CALENDAR_SELECTED_BIRTHDAY,selectedDate))
    }
}
