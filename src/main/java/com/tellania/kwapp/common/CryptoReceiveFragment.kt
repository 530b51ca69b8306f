/*
 * Shows the wallet address held by the global singleton on a receive screen, with a copy button
 * and a QR code. onCreate reads the two fragment arguments and fetches the singleton, then
 * onCreateView inflates the layout, wires the toolbar back arrow and calls setupViews. setupViews
 * fills the address text, hooks the copy button and renders the QR code when the address is not
 * empty. ZXing encodes the address into a BitMatrix, which is then painted pixel by pixel into a
 * Bitmap.
 */
package com.tellania.kwapp.common

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar
import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.tellania.kwapp.GlobalSingleton
import com.tellania.kwapp.R
import com.tellania.kwapp.views.ViewThemeButton

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class CryptoReceiveFragment : Fragment() {

    private lateinit var gObj: GlobalSingleton
    private val TAG = "CryptoReceiveFragment"

    private var param1: String? = null
    private var param2: String? = null
    private var ivQRCodeView: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
        // gObj is lateinit, and onCreate runs before onCreateView, so it is set before setupViews
        // reads the wallet from it.
        gObj = GlobalSingleton.getInstance()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_crypto_receive, container, false)

        val toolbar : Toolbar = rootView.findViewById(R.id.crypto_receive_toolbar)
        toolbar.setTitle(R.string.crypto_receive)
        toolbar.setTitleTextColor(gObj.getColor(context!!, android.R.color.white))
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener { backAndCloseProcedure() }

        setupViews(rootView)

        return rootView
    }


    private fun setupViews(rootView: View) {
        // The non-null assertion throws if the singleton holds no wallet when the view is built.
        val mAddress = gObj.ethereumWallet!!.walletAddress

        val tvAddress = rootView.findViewById<TextView>(R.id.crypto_receive_address)
        tvAddress.setText(mAddress)

        val btnCopy = rootView.findViewById<ViewThemeButton>(R.id.crypto_receive_btn_addr_copy)
        btnCopy.setOnClickListener {
            gObj.setClipboardCopy(context!!, "MyWalletAddress", mAddress)
            // The Snackbar is anchored to the activity's content root rather than this fragment's
            // view.
            val view = activity!!.findViewById<View>(android.R.id.content)
            Snackbar.make(view, R.string.my_wallet_copy_msg, Snackbar.LENGTH_LONG).show()
        }

        ivQRCodeView = rootView.findViewById(R.id.crypto_receive_iv_qrcode)
        // With an empty address no QR code is generated, so the image view keeps whatever the
        // layout gives it.
        if (mAddress.isNotEmpty())
            generateQRCode(mAddress)
    }

    private fun generateQRCode(contents: String) {
        val qrcodeWriter = QRCodeWriter()
        var bitMatrix: BitMatrix?
        try {
            // The same value is passed as width and height, and the bitmap takes its dimensions
            // from the returned matrix.
            val size = 200
            bitMatrix = qrcodeWriter.encode(contents,
                    BarcodeFormat.QR_CODE, size, size)
            val qrCode = toBitmapFromQRCode(bitMatrix!!)

            if (qrCode != null) {
                ivQRCodeView!!.setImageBitmap(qrCode)
            }

        } catch (e: WriterException) {
            // A failed encode only prints the stack trace, so no image is set.
            e.printStackTrace()
        }

    }

    private fun toBitmapFromQRCode(bitMatrix: BitMatrix): Bitmap? {
        val height = bitMatrix.height
        val width = bitMatrix.width
        // RGB_565 has no alpha channel, which is enough for pure black and white.
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)

        for (x in 0 until width) {
            for (y in 0 until height) {
                // A set bit becomes a black module and an unset bit becomes white background, so a
                // 200 by 200 matrix takes 40,000 setPixel calls.
                bmp.setPixel(x, y, if (bitMatrix.get(x, y)) Color.BLACK else Color.WHITE)
            }
        }
        return bmp
    }

    private fun backAndCloseProcedure() {
        activity!!.onBackPressed()
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
                CryptoReceiveFragment().apply {
                    // The values go into the arguments Bundle, and onCreate reads them back under
                    // the same keys.
                    arguments = Bundle().apply {
                        putString(ARG_PARAM1, param1)
                        putString(ARG_PARAM2, param2)
                    }
                }
    }
}
