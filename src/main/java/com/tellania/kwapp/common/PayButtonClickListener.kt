/*
 * Runs the buy-button checks for BuyOrderFragment in a fixed order: the point balance against the
 * USD price, then the password field against the logged-in account's stored pw, then a
 * confirmation dialog. Only OK in that dialog starts a payment request, which is one of the
 * fragment's own methods chosen by seller type. The listener reads and writes the fragment's
 * fields, including fPriceUsd, fGstPoint, inputPw and itemInfoDetail. Each failed check shows a
 * notice alert and stops there.
 */
package com.tellania.kwapp.common

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.EditText

import androidx.appcompat.app.AlertDialog

import com.tellania.kwapp.AppConstant
import com.tellania.kwapp.R

// Payment button click listener
internal class PayButtonClickListener(private val fragment: BuyOrderFragment, private val editPw: EditText) : View.OnClickListener {

    override fun onClick(view: View) {
        // Equal values pass. For example, a price of 10.5 against 10.0 points shows the
        // not-enough-point alert.
        if (fragment.fPriceUsd > fragment.fGstPoint) {
            fragment.gObj.showAlertDialog(
                fragment.activity,
                fragment.getString(R.string.notice),
                fragment.getString(R.string.deal_not_enough_point),
                AppConstant.alertBtnOK
            )
        }
        else {
            if(editPw.text.isNotEmpty()) {

                // inputPw is written before the comparison, so it holds the typed text even when
                // it does not match.
                fragment.inputPw = editPw.text.toString()
                if (fragment.inputPw == fragment.gObj.loginAccount.accountStorage.pw ) {
                    val builder = AlertDialog.Builder(fragment.activity!!, R.style.MyDialogTheme)

                    builder.setTitle(R.string.notice)
                    builder.setMessage(R.string.buy_payment_req_msg)
                    // The dialog is not cancelable, so only OK or Cancel closes it.
                    builder.setCancelable(false)

                    // G2A and Kinguin share the game request, gift uses the gift request, and any
                    // other seller type falls to the top-up request. itemInfoDetail!! throws if it
                    // is null when OK is pressed.
                    builder.setPositiveButton(R.string.ok,
                        DialogInterface.OnClickListener { di, i ->
                            if (fragment.itemInfoDetail!!.sellerType == AppConstant.SELLER_TYPE_G2A || fragment.itemInfoDetail!!.sellerType == AppConstant.SELLER_TYPE_KINGUIN) {
                                fragment.requestPaymentGameWithServerCall()
                            } else if(fragment.itemInfoDetail!!.sellerType == AppConstant.SELLER_TYPE_GIFT) {
                                fragment.requestPaymentGiftWithServerCall()
                            } else {
                                fragment.requestPaymentTopupWithServerCall_New()

                            }

                        }                    )

                    // display a negative button on alert dialog
                    builder.setNegativeButton(R.string.cancel, object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface, i: Int) {
                            di.cancel()
                        }
                    })
                    // finally, create the alert dialog and show it
                    val dialog: AlertDialog = builder.create()

                    dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
                    dialog.show()
                }
                else{
                    fragment.gObj.showAlertDialog(
                        fragment.activity,
                        fragment.getString(R.string.notice),
                        "Password is not correct",
                        AppConstant.alertBtnOK
                    )
                }
            }
            else{
                // With an empty field no comparison runs, and inputPw keeps whatever value it had
                // before.
                fragment.gObj.showAlertDialog(
                    fragment.activity,
                    fragment.getString(R.string.notice),
                    "Please enter a password",
                    AppConstant.alertBtnOK
                )
            }
        }
    }
}
