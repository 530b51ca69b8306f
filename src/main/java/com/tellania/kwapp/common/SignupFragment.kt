/*
 * Runs a four-step signup form in one fragment. Step 1 gathers account id, password, email, name,
 * birthday, country and city, step 2 verifies a mobile number by SMS code, step 3 verifies the
 * email by code, and step 4 shows a summary and submits. The steps are layouts toggled between
 * VISIBLE and GONE by prev/next buttons. Each server call goes through HttpAsyncTask, whose
 * callback parses a JSON statusCode and updates shared state such as isSMSAuth, authMobile or the
 * country and city lists, and those values gate the next buttons. One three-minute CountDownTimer
 * serves steps 2 and 3, and the birthday arrives from a nested date picker over EventBus.
 */
package com.tellania.kwapp.common

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar
import com.tellania.kwapp.AppConstant
import com.tellania.kwapp.GlobalSingleton
import com.tellania.kwapp.R
import com.tellania.kwapp.model.CountryInfo
import com.tellania.kwapp.model.MessageRoute
import com.tellania.kwapp.util.HttpAsyncTask
import com.tellania.kwapp.views.ViewThemeButton

import java.util.Calendar
import java.util.Locale

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as the host activity's back-press listener: onBack goes to backAndCloseProcedure, the same
 * path as the toolbar's navigation arrow.
 */
class SignupFragment : Fragment(), CommonActivity.onBackPressedListener {
    val TAG = SignupFragment::class.java.simpleName

    /**
     * Root layouts of the four steps. onCreateView finds them, and the navigation handlers below
     * change only their visibility, so values typed into a hidden step stay in its views.
     */
    private var signupLayoutStep1: FrameLayout? = null
    private var signupLayoutStep2: RelativeLayout? = null
    private var signupLayoutStep3: RelativeLayout? = null
    private var signupLayoutStep4: RelativeLayout? = null
    /**
     * While true, backAndCloseProcedure ignores both back presses and the toolbar arrow.
     */
    private var isNetworkThreadOn: Boolean = false

    // 서버 요청 상태
    private var isCheckId: Boolean = false
    /**
     * isCheckEmail, like isCheckId above, is set by a duplicate-check answer. It becomes true on
     * statusCode "1002" and false on "1001", and any other answer leaves it unchanged.
     */
    private var isCheckEmail: Boolean = false
    /**
     * These turn true only on a successful code check and are never reset. Because of that, the
     * next buttons also compare authMobile or authEmail with the current input.
     */
    private var isSMSAuth: Boolean = false
    private var isEmailAuth: Boolean = false
    // 인증된 핸드폰번호와 이메일 주소: 다음단계에서 입력값과 비교
    private var authMobile: String = ""
    /**
     * authEmail, like authMobile above, holds the exact string the server verified. The step 3
     * next button requires editEmail to still equal it, so editing the address after verifying
     * blocks progress until a new check succeeds.
     */
    private var authEmail: String = ""

    // step1
    private var editAccountId: EditText? = null
    private var editPw: EditText? = null
    private var editPwConfirm: EditText? = null
    private var editEmail: EditText? = null
    private var editLastName: EditText? = null
    private var editFirstName: EditText? = null
    private var tvBirthday: TextView? = null
    private var editBirthday: EditText? = null
    private var editCountryCode: EditText? = null
    private var editCityCode: EditText? = null
    private var editAddress: EditText? = null
    /**
     * Filled only by loadCountryListFromAsset; the pickers work from countryInfoArr and
     * countryListArr instead.
     */
    private val countries = ArrayList<String>()
    /**
     * The chosen country, a single instance updated in place by initWithCountryInfo. An empty
     * countryCode means nothing has been confirmed yet, which the city button checks before doing
     * anything.
     */
    private val selCodeCountry = CountryInfo()
    /**
     * These are parallel lists: countryListArr[i] is the display name of countryInfoArr[i]. The
     * Srch pair is a filtered copy built in the same order, so one list position indexes both
     * members of a pair.
     */
    private val countryInfoArr = ArrayList<CountryInfo>()
    private val countryListArr = ArrayList<String>()
    private val countryInfoSrchArr = ArrayList<CountryInfo>()
    private val countryListSrchArr = ArrayList<String>()
    /**
     * The row tapped in the open country dialog. It becomes the selection only when the positive
     * button is pressed, and it stays null when nothing was tapped.
     */
    private var tempSelCodeCountry: CountryInfo? = null
    /**
     * A CountryInfo reused for the chosen city, filled with cityCode and name. init() resets it
     * whenever a different country is confirmed.
     */
    private val selCodeCity = CountryInfo()
    private val cityInfoArr = ArrayList<CountryInfo>()
    private val cityListArr = ArrayList<String>()
    private val cityInfoSrchArr = ArrayList<CountryInfo>()
    private val cityListSrchArr = ArrayList<String>()
    private var tempSelCodeCity: CountryInfo? = null
    /**
     * One adapter shared by the country and city dialogs. Each dialog replaces it, and
     * searchCodeCountry and searchCodeCity notify whichever adapter was created last.
     */
    private var listArrayAdapter: ArrayAdapter<String>? = null
    private var isChangeCountryCode: Boolean = false

    // step2
    private var editCountryTel: EditText? = null
    private var editPhoneNumber: EditText? = null
    private var editSmsAuth: EditText? = null

    // step3
    private var editEmailAuth: EditText? = null

    /**
     * Read from the arguments bundle that newInstance writes under the keys "param1" and "param2".
     */
    private var param1: String? = null
    private var param2: String? = null

    /**
     * Shared by the SMS and email steps. timerMin and timerSec are the displayed minutes and
     * seconds: initCountDownTimer sets them to 3 and 0, and each tick decrements them.
     */
    private var countDownTimer: CountDownTimer? = null
    private var timerMin: Int = 0
    private var timerSec: Int = 0

    // step2 인증요청 남은시간 표시
    private var tvRemainTimeSms: TextView? = null
    // step3 인증요청 남은시간 표시
    private var tvRemainTimeEmail: TextView? = null
    // 다음단계로 넘어갈 때 유효한 시간이내 인증이 되었는지 확인
    private var isVerifiedRemainTimeSms: Boolean = false
    private var isVerifiedRemainTimeEmail: Boolean = false

    // 전역변수
    internal lateinit var gObj: GlobalSingleton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // arguments is null when the fragment is built without newInstance, and then both params
        // stay null.
        arguments?.let {
            param1 = arguments!!.getString("param1")
            param2 = arguments!!.getString("param2")
        }

        gObj = GlobalSingleton.getInstance()
        // This registration pairs with the unregister in onDetach. It lets onMessageEvent receive
        // the birthday posted by DatePickerDialogSpinnerFragment, and EventBus refuses to register
        // a class that has no @Subscribe method.
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_signup, container, false)

        // Toolbar
        val toolbar = view.findViewById<Toolbar>(R.id.signup_toolbar)
        toolbar.setTitle(R.string.account_signup)
        // context!! requires the fragment to be attached, which holds during onCreateView.
        toolbar.setTitleTextColor(gObj.getColor(context!!, android.R.color.white))
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                backAndCloseProcedure()
            }
        })

        signupLayoutStep1 = view.findViewById(R.id.signup_step1_layout)
        signupLayoutStep2 = view.findViewById(R.id.signup_step2_layout)
        signupLayoutStep3 = view.findViewById(R.id.signup_step3_layout)
        signupLayoutStep4 = view.findViewById(R.id.signup_step4_layout)

        // Only step 1 starts visible; the other steps appear solely through the prev/next
        // handlers.
        signupLayoutStep2!!.visibility = View.GONE
        signupLayoutStep3!!.visibility = View.GONE
        signupLayoutStep4!!.visibility = View.GONE

        // This must run after the four layouts are found, because each setupViewStep method looks
        // up its widgets inside them. Step 4 is wired later, each time step 3 advances, so its
        // summary reads the final input.
        setupViews()

        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onDetach() {
        super.onDetach()
        Log.d(TAG, "onDetach -----------------------")
        // Cancelling the timer here keeps onTick and onFinish from running after detach, when
        // activity and the views would no longer belong to a live screen.
        EventBus.getDefault().unregister(this)
        countDownTimer?.cancel()
    }

    override fun onBack() {
        backAndCloseProcedure()
    }

    // Called on the main thread when a MessageRoute is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(messageRoute: MessageRoute) {
        Log.d(TAG, "onMessageEvent: " + messageRoute.messageParam1)
        // Only the birthday event is handled, and any other MessageRoute on the default bus is
        // just logged. messageParam2 carries the formatted date, for example "1990.3.5".
        if (messageRoute.messageParam1 == AppConstant.EB_CALENDAR_SELECTED_BIRTHDAY) {
            val selDate = messageRoute.messageParam2
            editBirthday!!.setText(selDate)
        }
    }

    private fun setupViews() {
        // step1
        setupViewStep1()
        // step2
        setupViewStep2()
        // step3
        setupViewStep3()
    }

    /**
     * Finds step 1's inputs and wires its buttons: duplicate checks for id and email, the birthday
     * picker, the country and city pickers, and the password rule that guards the move to step 2.
     */
    private fun setupViewStep1() {
        editAccountId = signupLayoutStep1!!.findViewById(R.id.signup_step1_edit_id)
        // The duplicate-id check runs only for a nonempty id, and its answer sets isCheckId in
        // requestCheckIdForServerCall.
        signupLayoutStep1!!.findViewById<ViewThemeButton>(R.id.signup_step1_btn_id_double_check).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // server request
                if (editAccountId!!.length() > 0) {
                    requestCheckIdForServerCall(editAccountId!!.text.toString())
                }
            }
        })
        editPw = signupLayoutStep1!!.findViewById(R.id.signup_step1_edit_pw)
        editPwConfirm = signupLayoutStep1!!.findViewById(R.id.signup_step1_edit_pw_confirm)
        editEmail = signupLayoutStep1!!.findViewById(R.id.signup_step1_edit_email)
        signupLayoutStep1!!.findViewById<ViewThemeButton>(R.id.signup_step1_btn_email_double_check).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // server request
                when {
                    editEmail!!.length() > 0 -> {
                        // for check email type
                        val emailAddr = editEmail!!.text
                        // The address must pass isEmailValid before the server is asked. For
                        // example, "a@b" fails: it shows the snackbar and sends no request.
                        if (isEmailValid(emailAddr)) {
                            requestCheckEmailForServerCall(editEmail!!.text.toString())
                        } else {
                            val contentView = activity!!.findViewById<View>(android.R.id.content)
                            Snackbar.make(contentView, R.string.invalid_email_msg, Snackbar.LENGTH_LONG).show()
                        }
                    }
                }
            }
        })
        editLastName = signupLayoutStep1!!.findViewById(R.id.signup_step1_edit_lastname)
        editFirstName = signupLayoutStep1!!.findViewById(R.id.signup_step1_edit_fristname)
        editBirthday = signupLayoutStep1!!.findViewById(R.id.signup_step1_edit_birthday)
        signupLayoutStep1!!.findViewById<Button>(R.id.signup_step1_btn_birthday).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The picker cannot be cancelled. Its result comes back later through EventBus to
                // onMessageEvent, not as a return value, and the string "MyBirthdaySelect" becomes
                // the dialog's tag.
                val dialog = DatePickerDialogSpinnerFragment()
                dialog.setCancelable(false)
                dialog.show(activity!!.supportFragmentManager, "MyBirthdaySelect")
            }
        })
        editCountryCode = signupLayoutStep1!!.findViewById(R.id.signup_step1_edit_country_code)
        signupLayoutStep1!!.findViewById<ViewThemeButton>(R.id.signup_step1_btn_country_code).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The country list is fetched once and reused on later clicks. Reuse clears the
                // pending pick and resets the search lists to the full list, so the dialog opens
                // unfiltered. With no list yet, requestCodeCountryForServerCall fetches it and
                // opens the dialog itself on success.
                if (countryInfoArr.size > 0) {
                    tempSelCodeCountry = null
                    countryListSrchArr.clear()
                    countryInfoSrchArr.clear()
                    countryListSrchArr.addAll(countryListArr)
                    countryInfoSrchArr.addAll(countryInfoArr)
                    showDialogCodeCountryList()
                } else {
                    requestCodeCountryForServerCall()
                }
            }
        })
        editCityCode = signupLayoutStep1!!.findViewById(R.id.signup_step1_edit_city_code)
        signupLayoutStep1!!.findViewById<ViewThemeButton>(R.id.signup_step1_btn_city_code).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Cities depend on the confirmed country, so without one only a snackbar appears.
                // The cached city list is reused until a different country is confirmed; that
                // empties cityInfoArr, so the next click fetches cities for the new code.
                if (selCodeCountry.countryCode.isNotEmpty()) {
                    if (cityInfoArr.size > 0) {
                        tempSelCodeCity = null
                        cityListSrchArr.clear()
                        cityInfoSrchArr.clear()
                        cityListSrchArr.addAll(cityListArr)
                        cityInfoSrchArr.addAll(cityInfoArr)
                        showDialogCodeCityList()
                    } else {
                        requestCodeCityForServerCall(selCodeCountry.countryCode)
                    }
                } else {
                    gObj.showSnackBar(activity!!, "Invalid CountryCode")
                }
            }
        })
        signupLayoutStep1!!.findViewById<Button>(R.id.signup_step1_btn_next_step).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // 필수항목 체크
                val strPw = editPw!!.text.toString()
                val strPwConfirm = editPwConfirm!!.text.toString()
                // The only requirement here is a password of 8 or more characters that equals the
                // confirmation. For example, "abcd1234" (8 characters) with the same confirmation
                // advances, while "abcd123" (7) shows the length message.
                if (strPw.length > 7 && strPw == strPwConfirm) {
                    // 다음단계 화면
                    if (selCodeCountry.tel.isNotEmpty()) {
                        editCountryTel!!.setText(selCodeCountry.tel)
                    }
                    signupLayoutStep1!!.visibility = View.GONE
                    signupLayoutStep2!!.visibility = View.VISIBLE
                    signupLayoutStep3!!.visibility = View.GONE
                } else {
                    // The length test comes first, so a password that is too short and also
                    // mismatched reports only the length message.
                    if (strPw.length <= 7) {
                        gObj.showSnackBar(activity!!, "Password must be at least 8 characters long.")
                    } else if (strPw != strPwConfirm) {
                        gObj.showSnackBar(activity!!, "Password confirm do not match.")
                    }
                }
            }
        })
    }

    // 검색기능 API
    private fun searchCodeCountry(charText: String) {
        Log.d(TAG, "searchCodeCountry - $charText")
        // Both Srch lists are rebuilt from the full lists on every call, so each keystroke filters
        // the complete list rather than the previous result.
        countryListSrchArr.clear()
        countryInfoSrchArr.clear()
        if (charText.isEmpty()) {
            countryListSrchArr.addAll(countryListArr)
            countryInfoSrchArr.addAll(countryInfoArr)
        } else {
            // Matching is a case-insensitive substring test on display names; for example, "an"
            // matches both "Canada" and "Japan". Each hit adds the name and its CountryInfo
            // together, so the two Srch lists stay aligned.
            for (i in 0 until countryListArr.size) {
                if (countryListArr[i].toLowerCase(Locale.getDefault()).contains(charText.toLowerCase(Locale.getDefault()))) {
                    countryListSrchArr.add(countryListArr[i])
                    countryInfoSrchArr.add(countryInfoArr[i])
                }
            }
        }
        // The adapter holds countryListSrchArr itself, so notifying it redraws the open dialog.
        // This needs a dialog to have created listArrayAdapter first.
        listArrayAdapter!!.notifyDataSetChanged()
    }

    /**
     * Builds a one-off AlertDialog around view_select_list with a search box and a list. The
     * country is committed to selCodeCountry only by the positive button.
     */
    private fun showDialogCodeCountryList() {
        // inflate dialog with xml file
        val dialogLayout = activity!!.layoutInflater.inflate(R.layout.view_select_list, null)
        dialogLayout.findViewById<LinearLayout>(R.id.view_select_list_layout2).visibility = View.GONE
        val listView = dialogLayout.findViewById<ListView>(R.id.view_select_list_listview)
        val editText = dialogLayout.findViewById<EditText>(R.id.view_select_list_edit)
        editText.setHint(R.string.search_country)
        editText.isEnabled = true
        val codeSearchTextWatcher = object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // For empty text, both onTextChanged and afterTextChanged restore the full list.
                // Any other change is filtered once, in afterTextChanged.
                if (editText.text.toString().length == 0) {
                    // 입력된 text 값이 없으면...
                    searchCodeCountry("")
                }
            }

            override fun beforeTextChanged(s: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun afterTextChanged(p0: Editable?) {
                val searchText = editText.text.toString()
                searchCodeCountry(searchText)
            }
        }
        editText.addTextChangedListener(codeSearchTextWatcher)
        listView.adapter = null
        listArrayAdapter = null
        // The adapter is bound to countryListSrchArr itself rather than a copy, which is why the
        // search method can mutate that list and simply notify.
        listArrayAdapter = object : ArrayAdapter<String>(context!!, android.R.layout.simple_list_item_1, countryListSrchArr) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                val tv = view.findViewById<TextView>(android.R.id.text1)
                tv.setTextColor(Color.WHITE)
                return view
            }
        }
        listView.adapter = listArrayAdapter

        listView.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(p0: AdapterView<*>?, p1: View?, position: Int, p3: Long) {
                // The fallback covers a list just fetched by requestCodeCountryForServerCall,
                // which fills countryListSrchArr but not countryInfoSrchArr. The list is
                // unfiltered then, so positions match countryInfoArr. After any search, both Srch
                // lists are filled together, and the position indexes countryInfoSrchArr.
                tempSelCodeCountry = if (countryInfoSrchArr.size > 0) {
                    countryInfoSrchArr[position]
                } else {
                    countryInfoArr[position]
                }

                // Writing "code(name)" into the search box fires the TextWatcher, so the list is
                // filtered by that text. The picked country itself stays in tempSelCodeCountry.
                editText.setText(tempSelCodeCountry!!.countryCode + "(" + tempSelCodeCountry!!.name + ")")
            }
        })

        val dialogBuilderList = AlertDialog.Builder(activity!!, R.style.MyDialogTheme)
        dialogBuilderList.setView(dialogLayout)
        dialogBuilderList.setCancelable(false)
        dialogBuilderList.setPositiveButton(getString(R.string.yes), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, p1: Int) {
                if (tempSelCodeCountry != null) {
                    // Confirming a country different from the current one invalidates the city:
                    // the cached city list is emptied so the city button fetches again,
                    // selCodeCity is reset, and its field is cleared. Confirming the first
                    // country, or the same one again, keeps the city data.
                    if (selCodeCountry.countryCode.isNotEmpty() && (selCodeCountry.countryCode != tempSelCodeCountry!!.countryCode)) {
                        // city 데이터 초기화
                        if (cityInfoArr.size > 0) {
                            cityInfoArr.clear()
                        }
                        selCodeCity.init()
                        editCityCode!!.setText("")
                    }

                    // initWithCountryInfo copies into the existing selCodeCountry instead of
                    // replacing it.
                    selCodeCountry.initWithCountryInfo(tempSelCodeCountry!!)
                    Log.d(TAG, "selCodeCountry.countryCode - " + selCodeCountry.countryCode)
                    editCountryCode!!.setText(selCodeCountry.countryCode + "(" + selCodeCountry.name + ")")
                }
            }
        })
        dialogBuilderList.setNegativeButton(R.string.no, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, p1: Int) {
                dialog!!.cancel()
                tempSelCodeCountry = null
            }
        })
        val alertDialog = dialogBuilderList.create()
        val window = alertDialog.window
        // A transparent window background means only the inflated layout's own drawing shows
        // around the list.
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.show()
    }

    // 검색기능 API
    private fun searchCodeCity(charText: String) {
        Log.d(TAG, "searchCodeCity - $charText")
        // Works like searchCodeCountry on the city lists, rebuilding both Srch lists in step from
        // cityListArr and cityInfoArr.
        cityListSrchArr.clear()
        cityInfoSrchArr.clear()
        if (charText.isEmpty()) {
            cityListSrchArr.addAll(cityListArr)
            cityInfoSrchArr.addAll(cityInfoArr)
        } else {
            for (i in 0 until cityListArr.size) {
                if (cityListArr[i].toLowerCase(Locale.getDefault()).contains(charText.toLowerCase(Locale.getDefault()))) {
                    cityListSrchArr.add(cityListArr[i])
                    cityInfoSrchArr.add(cityInfoArr[i])
                }
            }
        }
        // This notifies the shared adapter, which the city dialog has bound to cityListSrchArr.
        listArrayAdapter!!.notifyDataSetChanged()
    }

    /**
     * The city counterpart of showDialogCodeCountryList; its positive button commits only
     * selCodeCity.
     */
    private fun showDialogCodeCityList() {
        // inflate dialog with xml file
        val dialogLayout = activity!!.layoutInflater.inflate(R.layout.view_select_list, null)
        dialogLayout.findViewById<LinearLayout>(R.id.view_select_list_layout2).visibility = View.GONE
        val listView = dialogLayout.findViewById<ListView>(R.id.view_select_list_listview)
        val editText = dialogLayout.findViewById<EditText>(R.id.view_select_list_edit)
        editText.setHint(R.string.search_city)
        editText.isEnabled = true
        val codeSearchTextWatcher = object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, p1: Int, p2: Int, p3: Int) {
                if (editText.text.toString().length == 0) {
                    // 입력된 text 값이 없으면...
                    searchCodeCity("")
                }
            }

            override fun beforeTextChanged(s: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun afterTextChanged(p0: Editable?) {
                val searchText = editText.text.toString()
                searchCodeCity(searchText)
            }
        }
        editText.addTextChangedListener(codeSearchTextWatcher)
        listView.adapter = null
        listArrayAdapter = null
        listArrayAdapter = object : ArrayAdapter<String>(context!!, android.R.layout.simple_list_item_1, cityListSrchArr) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                val tv = view.findViewById<TextView>(android.R.id.text1)
                tv.setTextColor(Color.WHITE)
                return view
            }
        }
        listView.adapter = listArrayAdapter

        listView.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(p0: AdapterView<*>?, p1: View?, position: Int, p3: Long) {
                // This is the same fallback as in the country dialog. requestCodeCityForServerCall
                // also clears cityInfoSrchArr, so right after a fetch the position indexes
                // cityInfoArr directly.
                tempSelCodeCity = if (cityInfoSrchArr.size > 0) {
                    cityInfoSrchArr[position]
                } else {
                    cityInfoArr[position]
                }

                // Only the city code goes into the search box, unlike the country dialog's
                // "code(name)".
                editText.setText(tempSelCodeCity!!.cityCode)
            }
        })

        val dialogBuilderList = AlertDialog.Builder(activity!!, R.style.MyDialogTheme)
        dialogBuilderList.setView(dialogLayout)
        dialogBuilderList.setCancelable(false)
        dialogBuilderList.setPositiveButton(getString(R.string.yes), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, p1: Int) {
                if (tempSelCodeCity != null) {
                    // Confirming a city changes nothing else; the field shows "cityCode(name)".
                    selCodeCity.initWithCountryInfo(tempSelCodeCity!!)
                    editCityCode!!.setText(selCodeCity.cityCode + "(" + selCodeCity.name + ")")
                }
            }
        })
        dialogBuilderList.setNegativeButton(R.string.no, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, p1: Int) {
                dialog!!.cancel()
                tempSelCodeCity = null
            }
        })
        val alertDialog = dialogBuilderList.create()
        val window = alertDialog.window
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.show()
    }

    /**
     * Wires step 2: requesting an SMS code, checking it, and moving back or forward.
     */
    private fun setupViewStep2() {
        editCountryTel = signupLayoutStep2!!.findViewById(R.id.signup_step2_edit_country_tel)
        editPhoneNumber = signupLayoutStep2!!.findViewById(R.id.signup_step2_edit_input_phone_number)
        editSmsAuth = signupLayoutStep2!!.findViewById(R.id.signup_step2_edit_input_sms_code)
        tvRemainTimeSms = signupLayoutStep2!!.findViewById(R.id.signup_step2_tv_remain_time)
        // The label starts at the full three minutes, and startCountDownTimer rewrites it each
        // tick while step 2 is visible.
        tvRemainTimeSms!!.text = "Time 3:00"
        signupLayoutStep2!!.findViewById<ViewThemeButton>(R.id.signup_step2_btn_req_sms_cert).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // 유효성 검사

                // 유효한 경우
                when {
                    editCountryTel!!.length() > 0 -> {
                        if (editPhoneNumber!!.length() > 0) {
                            // The number sent is the dialing code and the local number joined with
                            // nothing between them; for example, "T" and "N" give "TN". The same
                            // join is rebuilt for the code check and for the comparison with
                            // authMobile.
                            val mobile = editCountryTel!!.text.toString() + editPhoneNumber!!.text.toString()
                            Log.d(TAG, mobile)
                            requestSmsAuthForServerCall(mobile)
                        }
                    }
                }
            }
        })
        signupLayoutStep2!!.findViewById<ViewThemeButton>(R.id.signup_step2_btn_sms_code_confirm).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Codes shorter than 4 characters are dropped here with no message;
                // requestSmsAuthCheckForServerCall repeats the check and shows a snackbar.
                if (editSmsAuth!!.length() >= 4) {
                    // SMS Auth Request
                    val mobile = editCountryTel!!.text.toString() + editPhoneNumber!!.text.toString()
                    val authCode = editSmsAuth!!.text.toString()
                    requestSmsAuthCheckForServerCall(mobile, authCode)
                }
            }
        })

        signupLayoutStep2!!.findViewById<Button>(R.id.signup_step2_btn_prev_step).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Going back leaves the verification state untouched, so a verified number stays
                // verified.
                signupLayoutStep1!!.visibility = View.VISIBLE
                signupLayoutStep2!!.visibility = View.GONE
                signupLayoutStep3!!.visibility = View.GONE
            }
        })
        signupLayoutStep2!!.findViewById<Button>(R.id.signup_step2_btn_next_step).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Advancing needs a successful SMS check on the same number that is in the fields
                // now. If either field was edited afterwards, authMobile no longer matches and the
                // snackbar is shown.
                if (isSMSAuth && authMobile == editCountryTel!!.text.toString() + editPhoneNumber!!.text.toString()) {
                    // 다음단계 화면
                    signupLayoutStep1!!.visibility = View.GONE
                    signupLayoutStep2!!.visibility = View.GONE
                    signupLayoutStep3!!.visibility = View.VISIBLE
                    // The email label is refreshed here because setupViewStep3 ran during
                    // onCreateView, before any address was typed.
                    signupLayoutStep3!!.findViewById<TextView>(R.id.signup_step3_tv_email).text = editEmail!!.text.toString()
                } else {
                    val contentView = activity!!.findViewById<View>(android.R.id.content)
                    Snackbar.make(contentView, getString(R.string.account_sms_auth_req_msg), Snackbar.LENGTH_LONG).show()
                }
            }
        })
    }

    /**
     * Wires step 3, the email counterpart of step 2, which mails a code to the step 1 address and
     * checks it.
     */
    private fun setupViewStep3() {
        editEmailAuth = signupLayoutStep3!!.findViewById(R.id.signup_step3_edit_input_email_code)
        tvRemainTimeEmail = signupLayoutStep3!!.findViewById(R.id.signup_step3_tv_remain_time)
        tvRemainTimeEmail!!.text = "Time 3:00"
        // This copy is taken during onCreateView; the step 2 next handler replaces it with the
        // current address.
        signupLayoutStep3!!.findViewById<TextView>(R.id.signup_step3_tv_email).setText(editEmail!!.text.toString())
        signupLayoutStep3!!.findViewById<ViewThemeButton>(R.id.signup_step3_btn_req_email_cert).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // The code goes to the address typed in step 1; this step has no address field of
                // its own.
                if (editEmail!!.length() > 0) {
                    val email = editEmail!!.text.toString()
                    requestEmailAuthForServerCall(email)
                }
            }
        })
        signupLayoutStep3!!.findViewById<ViewThemeButton>(R.id.signup_step3_btn_sms_code_confirm).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                if (editEmail!!.length() > 0) {
                    // Any nonempty code passes here, while requestEmailAuthCheckForServerCall
                    // rejects codes shorter than 4 characters with a snackbar.
                    if (editEmailAuth!!.length() > 0) {
                        val email = editEmail!!.text.toString()
                        val authCode = editEmailAuth!!.text.toString()
                        requestEmailAuthCheckForServerCall(email, authCode)
                    }
                }
            }
        })

        signupLayoutStep3!!.findViewById<Button>(R.id.signup_step3_btn_prev_step).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Going back to step 2 keeps isEmailAuth and authEmail as they were.
                signupLayoutStep1!!.visibility = View.GONE
                signupLayoutStep2!!.visibility = View.VISIBLE
                signupLayoutStep3!!.visibility = View.GONE
                signupLayoutStep4!!.visibility = View.GONE
            }
        })
        signupLayoutStep3!!.findViewById<Button>(R.id.signup_step3_btn_next_step).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // This is the same rule as in step 2: the verified address must still equal
                // editEmail.
                if (isEmailAuth && authEmail == editEmail!!.text.toString()) {
                    // 다음단계 화면
                    signupLayoutStep1!!.visibility = View.GONE
                    signupLayoutStep2!!.visibility = View.GONE
                    signupLayoutStep3!!.visibility = View.GONE
                    signupLayoutStep4!!.visibility = View.VISIBLE

                    // This runs on every advance. setOnClickListener replaces any earlier
                    // listener, so returning to step 4 rewrites the summary without stacking
                    // submit handlers.
                    setupViewStep4()
                } else {
                    val contentView = activity!!.findViewById<View>(android.R.id.content)
                    Snackbar.make(contentView, getString(R.string.account_email_auth_req_msg), Snackbar.LENGTH_LONG).show()
                }
            }
        })
    }

    /**
     * Copies the step 1 and step 2 values into the step 4 summary and wires the submit button.
     */
    private fun setupViewStep4() {
        // 정보표시
        if (editAccountId!!.length() > 0) {
            signupLayoutStep4!!.findViewById<TextView>(R.id.signup_step4_tv_id).setText(editAccountId!!.text.toString())
        }
        if (editEmail!!.length() > 0) {
            signupLayoutStep4!!.findViewById<TextView>(R.id.signup_step4_tv_email).setText(editEmail!!.text.toString())
        }
        if (editPhoneNumber!!.length() > 0) {
            val mobile = editCountryTel!!.text.toString() + editPhoneNumber!!.text.toString()
            signupLayoutStep4!!.findViewById<TextView>(R.id.signup_step4_tv_mobile).setText(mobile)
        }
        if (editFirstName!!.length() > 0) {
            signupLayoutStep4!!.findViewById<TextView>(R.id.signup_step4_tv_firstname).setText(editFirstName!!.text.toString())
        }
        if (editLastName!!.length() > 0) {
            signupLayoutStep4!!.findViewById<TextView>(R.id.signup_step4_tv_lastname).setText(editLastName!!.text.toString())
        }
        if (editBirthday!!.length() > 0) {
            signupLayoutStep4!!.findViewById<TextView>(R.id.signup_step4_tv_birthday).setText(editBirthday!!.text.toString())
        }
        if (selCodeCountry != null) {
            signupLayoutStep4!!.findViewById<TextView>(R.id.signup_step4_tv_country).setText(selCodeCountry!!.countryCode + "(" + selCodeCountry!!.name + ")")
        }
        if (selCodeCity != null) {
            signupLayoutStep4!!.findViewById<TextView>(R.id.signup_step4_tv_city).setText(selCodeCity!!.cityCode + "(" + selCodeCity!!.name + ")")
        }
        signupLayoutStep4!!.findViewById<ViewThemeButton>(R.id.signup_step4_btn_signup_request).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Server Request Signup...
                requestSignupForServerCall()
            }
        })
    }

    private fun isEmailValid(email: CharSequence): Boolean {
        Log.d(TAG, "isEmailValid - $email")
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    private fun isPasswordValid(password: String): Boolean {
        // Returns true for 8 or more characters, the same threshold the step 1 next button applies
        // inline.
        return password.length > 7
    }

    private fun initCountDownTimer() {
        // Cancels and drops any running timer, then resets the counters to 3:00. Called alone, as
        // the successful code checks do, it stops the countdown and leaves the label at its last
        // value. Called before startCountDownTimer, it makes a repeated request restart from 3:00
        // instead of running two timers.
        if (countDownTimer != null) {
            countDownTimer!!.cancel()
            countDownTimer = null
        }

        // 인증번호 정해진 시간 비교용 초기화
        timerMin = 3
        timerSec = 0
    }

    private fun startCountDownTimer() {
        // The timer lasts 180000 ms with a 1000 ms interval. The label comes from timerMin and
        // timerSec, not from timeRemain: from 3:00, the first tick drops timerSec to -1, which
        // borrows a minute and gives 2:59. At 2:05, the padding branch writes "Time 2:05", and the
        // floor holds 0:00 if extra ticks arrive.
        countDownTimer = object : CountDownTimer((60 * 3 * 1000).toLong(), 1000) {
            override fun onTick(timeRemain: Long) {
                timerSec -= 1
                if (timerSec < 0) {
                    timerMin -= 1
                    timerSec = 59
                    if (timerMin < 0) {
                        // time is out
                        timerMin = 0
                        timerSec = 0
                    }
                }
                // The label written depends on the visible step. When neither step 2 nor step 3 is
                // visible, the counters keep running but no label changes.
                if (signupLayoutStep2!!.visibility == View.VISIBLE) {
                    if (timerSec < 10) {
                        tvRemainTimeSms!!.text = "Time " + timerMin + ":0" + timerSec
                    } else {
                        tvRemainTimeSms!!.text = "Time " + timerMin + ":" + timerSec
                    }
                } else if (signupLayoutStep3!!.visibility == View.VISIBLE) {
                    if (timerSec < 10) {
                        tvRemainTimeEmail!!.text = "Time " + timerMin + ":0" + timerSec
                    } else {
                        tvRemainTimeEmail!!.text = "Time " + timerMin + ":" + timerSec
                    }
                }
            }

            override fun onFinish() {
                // Expiry only zeroes the counters and shows a notice; it leaves isSMSAuth and
                // isEmailAuth unchanged. Clearing countDownTimer lets the next initCountDownTimer
                // skip the cancel.
                timerMin = 0
                timerSec = 0
                countDownTimer = null
                gObj.showAlertDialog(activity, getString(R.string.notice), "Wait time has ended", AppConstant.alertBtnOK)
            }
        }
        countDownTimer!!.start()
    }

    /**
     * Fetches the country list with a GET and opens the country dialog when the list arrives.
     */
    private fun requestCodeCountryForServerCall() {
        val progressDialogMsg = getString(R.string.loading_msg) + "..."
        val serviceAsyncTask = HttpAsyncTask(activity!!, true, progressDialogMsg, null)
        serviceAsyncTask.setAsyncTaskListener(object : HttpAsyncTask.AsyncTaskListener {
            override fun onPostExecuteComplete(result: String, urlType: String) {
                // Top-Level Result
                // result parsing
                if (result == AppConstant.NETWORK_ERROR || result.isEmpty()) {
                    gObj.showAlertDialogNetworkError(activity!!, "Network Error", 999)
                    return
                }
                var jObj: JSONObject? = null
                // success data value
                var data: JSONArray? = null
                try {
                    jObj = JSONObject(result)
                    Log.d(TAG, jObj.toString())
                    // getString throws JSONException when the key is missing. That lands in the
                    // catch below, which only prints the stack trace, and any statusCode other
                    // than success or error is ignored.
                    val statusCode: String = jObj.getString("statusCode")
                    if (statusCode == AppConstant.STATUS_CODE_SUCCESS) {
                        data = jObj.getJSONArray("data")
                        if (data != null) {
                            // The lists are rebuilt in server order, with index recording each
                            // row's position. The unfiltered order is what the dialog opened below
                            // relies on.
                            countryInfoArr.clear()
                            countryListArr.clear()
                            countryListSrchArr.clear()
                            for (i in 0 until data.length()) {
                                // JSONArray - json object parsing
                                val jObj: JSONObject = data.getJSONObject(i)
                                val countryCode = jObj.getString("country_code")
                                val nameEng = jObj.getString("name_eng")
                                val tel = jObj.getString("tel")
                                val countryInfo = CountryInfo()
                                countryInfo.index = i
                                countryInfo.countryCode = countryCode
                                countryInfo.name = nameEng
                                countryInfo.tel = tel
                                countryInfoArr.add(countryInfo)
                                countryListArr.add(nameEng)
                                countryListSrchArr.add(nameEng)
                            }
                            // The dialog opens only after a successful parse; an error status is
                            // only logged.
                            showDialogCodeCountryList()
                        }
                    } else if (statusCode == AppConstant.STATUS_CODE_ERROR) {
                        val message = jObj.getString("message")
                        Log.d(TAG, message)
                    }
                } catch (je: JSONException) {
                    je.printStackTrace()
                }
            }
        })
        serviceAsyncTask.execute(GlobalSingleton.getInstance().getServiceUrlWithApi(AppConstant.URL_CODE_COUNTRY), "GET")
    }

    private fun requestCodeCityForServerCall(countryCode: String) {
        // set User Data
        val sendData = JSONObject()
        try {
            sendData.put("country_code", countryCode)
        } catch (jerr: JSONException) {
            jerr.printStackTrace()
        }
        Log.d(TAG, sendData.toString())

        val progressDialogMsg = getString(R.string.loading_msg) + "..."
        val serviceAsyncTask = HttpAsyncTask(activity!!, true, progressDialogMsg, null)
        serviceAsyncTask.setAsyncTaskListener(object : HttpAsyncTask.AsyncTaskListener {
            override fun onPostExecuteComplete(result: String, urlType: String) {
                // Top-Level Result
                // result parsing
                if (result == AppConstant.NETWORK_ERROR || result.isEmpty()) {
                    gObj.showAlertDialogNetworkError(activity!!, "Network Error", 999)
                    return
                }
                var jObj: JSONObject? = null
                // success data value
                var data: JSONArray? = null
                try {
                    jObj = JSONObject(result)
                    Log.d(TAG, jObj.toString())
                    val statusCode: String = jObj.getString("statusCode")
                    if (statusCode == AppConstant.STATUS_CODE_SUCCESS) {
                        data = jObj.getJSONArray("data")
                        if (data != null) {
                            // All four city lists are cleared. Unlike the country fetch, this
                            // includes cityInfoSrchArr, which stays empty until a search runs.
                            cityInfoArr.clear()
                            cityListArr.clear()
                            cityListSrchArr.clear()
                            cityInfoSrchArr.clear()
                            for (i in 0 until data.length()) {
                                val jObj: JSONObject = data.getJSONObject(i)
                                // JSONArray - json object parsing
                                val cityCode = jObj.getString("city_code")
                                val cityName = jObj.getString("city_name")
                                val cityInfo = CountryInfo()
                                cityInfo.index = i
                                cityInfo.cityCode = cityCode
                                cityInfo.name = cityName
                                cityInfoArr.add(cityInfo)
                                cityListArr.add(cityName)
                                cityListSrchArr.add(cityInfo.name)
                            }

                            // Opening the dialog here means the first city click after a country
                            // change lands in the dialog once the fetch returns.
                            showDialogCodeCityList()
                        }
                    } else if (statusCode == AppConstant.STATUS_CODE_ERROR) {
                        val message = jObj.getString("message")
                        Log.d(TAG, message)
                    }
                } catch (je: JSONException) {
                    je.printStackTrace()
                }
            }
        })
        serviceAsyncTask.execute(GlobalSingleton.getInstance().getServiceUrlWithApi(AppConstant.URL_CODE_CITY), "POST", sendData.toString())
    }

    /**
     * Asks the server whether an id is already taken; only isCheckId and a notice reflect the
     * answer.
     */
    private fun requestCheckIdForServerCall(checkId: String) {
        // set User Data
        val sendData = JSONObject()
        try {
            sendData.put("userid", checkId)
        } catch (jerr: JSONException) {
            jerr.printStackTrace()
        }
        Log.d(TAG, sendData.toString())

        val progressDialogMsg = getString(R.string.requesting_msg) + "..."
        val serviceAsyncTask = HttpAsyncTask(activity!!, true, progressDialogMsg, null)
        serviceAsyncTask.setAsyncTaskListener(object : HttpAsyncTask.AsyncTaskListener {
            override fun onPostExecuteComplete(result: String, urlType: String) {
                // Top-Level Result
                // result parsing
                if (result == AppConstant.NETWORK_ERROR || result.isEmpty()) {
                    gObj.showAlertDialogNetworkError(activity!!, "Network Error", 999)
                    return
                }
                var jObj: JSONObject? = null
                try {
                    jObj = JSONObject(result)
                    Log.d(TAG, jObj.toString())
                    val statusCode: String = jObj.getString("statusCode")
                    // Only the answers "1002" and "1001" are handled. "1002" shows
                    // account_enable_id and sets isCheckId. "1001" logs the server message, shows
                    // account_exist_id and clears the flag.
                    if (statusCode == "1002") {
                        gObj.showAlertDialog(activity, getString(R.string.notice), getString(R.string.account_enable_id), AppConstant.alertBtnOK)
                        isCheckId = true
                    } else if (statusCode == "1001") {
                        val message = jObj.getString("message")
                        Log.d(TAG, message)
                        gObj.showAlertDialog(activity, getString(R.string.notice), getString(R.string.account_exist_id), AppConstant.alertBtnOK)
                        isCheckId = false
                   }
                } catch (je: JSONException) {
                    je.printStackTrace()
                }
            }
        })
        serviceAsyncTask.execute(GlobalSingleton.getInstance().getServiceUrlWithApi(AppConstant.URL_ACCOUNT_ID_CHECK), "POST", sendData.toString())
    }

    private fun requestCheckEmailForServerCall(checkEmail: String) {
        // set User Data
        val sendData = JSONObject()
        try {
            sendData.put("email", checkEmail)
        } catch (jerr: JSONException) {
            jerr.printStackTrace()
        }
        Log.d(TAG, sendData.toString())

        val progressDialogMsg = getString(R.string.requesting_msg) + "..."
        val serviceAsyncTask = HttpAsyncTask(activity!!, true, progressDialogMsg, null)
        serviceAsyncTask.setAsyncTaskListener(object : HttpAsyncTask.AsyncTaskListener {
            override fun onPostExecuteComplete(result: String, urlType: String) {
                // Top-Level Result
                // result parsing
                if (result == AppConstant.NETWORK_ERROR || result.isEmpty()) {
                    gObj.showAlertDialogNetworkError(activity!!, "Network Error", 999)
                    return
                }
                var jObj: JSONObject? = null
                try {
                    jObj = JSONObject(result)
                    Log.d(TAG, jObj.toString())
                    val statusCode: String = jObj.getString("statusCode")
                    // The email check uses the same two answers: "1002" shows account_enable_email
                    // and sets isCheckEmail, and "1001" shows account_exist_email and clears it.
                    if (statusCode == "1002") {
                        gObj.showAlertDialog(activity, getString(R.string.notice), getString(R.string.account_enable_email), AppConstant.alertBtnOK)
                        isCheckEmail = true
                    } else if (statusCode == "1001") {
                        val message = jObj.getString("message")
                        Log.d(TAG, message)
                        gObj.showAlertDialog(activity, getString(R.string.notice), getString(R.string.account_exist_email), AppConstant.alertBtnOK)
                        isCheckEmail = false
                   }
                } catch (je: JSONException) {
                    je.printStackTrace()
                }
            }
        })
        serviceAsyncTask.execute(GlobalSingleton.getInstance().getServiceUrlWithApi(AppConstant.URL_ACCOUNT_EMAIL_CHECK), "POST", sendData.toString())
    }

    private fun requestSmsAuthForServerCall(mobile: String) {
        // An empty mobile string stops here with a snackbar before any request is sent.
        if (mobile == null || mobile == "" || mobile.isEmpty()) {
            val contentView = activity!!.findViewById<View>(android.R.id.content)
            Snackbar.make(contentView, "Invalid Mobile Phonenumber", Snackbar.LENGTH_LONG).show()
            return
        }

        // set User Data
        val sendData = JSONObject()
        try {
            sendData.put("mobile", mobile)
        } catch (jerr: JSONException) {
            jerr.printStackTrace()
        }
        Log.d(TAG, sendData.toString())

        val progressDialogMsg = getString(R.string.requesting_msg) + "..."
        val serviceAsyncTask = HttpAsyncTask(activity!!, true, progressDialogMsg, null)
        serviceAsyncTask.setAsyncTaskListener(object : HttpAsyncTask.AsyncTaskListener {
            override fun onPostExecuteComplete(result: String, urlType: String) {
                // Top-Level Result
                // result parsing
                if (result == AppConstant.NETWORK_ERROR || result.isEmpty()) {
                    gObj.showAlertDialogNetworkError(activity!!, "Network Error", 999)
                    return
                }
                var jObj: JSONObject? = null
                try {
                    jObj = JSONObject(result)
                    Log.d(TAG, jObj.toString())
                    val statusCode: String = jObj.getString("statusCode")
                    // On success, the countdown restarts from 3:00. On error, the server's message
                    // is shown as is in a snackbar.
                    if (statusCode == AppConstant.STATUS_CODE_SUCCESS) {
                        val contentView = activity!!.findViewById<View>(android.R.id.content)
                        Snackbar.make(contentView, "SMS 인증 요청", Snackbar.LENGTH_LONG).show()

                        // 유효시간 초과 오류 메시지 출력을 위해 카운트 다운 시작
                        initCountDownTimer()
                        startCountDownTimer()

                    } else if (statusCode == AppConstant.STATUS_CODE_ERROR) {
                        val message = jObj.getString("message")
                        Log.d(TAG, message)
                        val contentView = activity!!.findViewById<View>(android.R.id.content)
                        Snackbar.make(contentView, message, Snackbar.LENGTH_LONG).show()
                   }
                } catch (je: JSONException) {
                    je.printStackTrace()
                }
            }
        })
        serviceAsyncTask.execute(GlobalSingleton.getInstance().getServiceUrlWithApi(AppConstant.URL_ACCOUNT_SMS_AUTH), "POST", sendData.toString())
    }

    private fun requestSmsAuthCheckForServerCall(mobile: String, authCode: String) {
        if (mobile == null || mobile == "" || mobile.isEmpty()) {
            val contentView = activity!!.findViewById<View>(android.R.id.content)
            Snackbar.make(contentView, "Invalid Mobile Phonenumber", Snackbar.LENGTH_LONG).show()
            return
        }

        // Codes shorter than 4 characters are rejected locally. The code is sent under the
        // "message" key together with the mobile number.
        if (authCode == null || authCode == "" || authCode.length < 4) {
            val contentView = activity!!.findViewById<View>(android.R.id.content)
            Snackbar.make(contentView, "Invalid SMS Auth Code", Snackbar.LENGTH_LONG).show()
            return
        }

        // set User Data
        val sendData = JSONObject()
        try {
            sendData.put("mobile", mobile)
            sendData.put("message", authCode)
        } catch (jerr: JSONException) {
            jerr.printStackTrace()
        }
        Log.d(TAG, sendData.toString())

        val progressDialogMsg = getString(R.string.requesting_msg) + "..."
        val serviceAsyncTask = HttpAsyncTask(activity!!, true, progressDialogMsg, null)
        serviceAsyncTask.setAsyncTaskListener(object : HttpAsyncTask.AsyncTaskListener {
            override fun onPostExecuteComplete(result: String, urlType: String) {
                // Top-Level Result
                // result parsing
                if (result == AppConstant.NETWORK_ERROR || result.isEmpty()) {
                    gObj.showAlertDialogNetworkError(activity!!, "Network Error", 999)
                    return
                }
                var jObj: JSONObject? = null
                try {
                    jObj = JSONObject(result)
                    Log.d(TAG, jObj.toString())
                    val statusCode: String = jObj.getString("statusCode")
                    if (statusCode == AppConstant.STATUS_CODE_SUCCESS) {
                        gObj.showAlertDialog(activity, getString(R.string.notice), "SMS Verification completed.", AppConstant.alertBtnOK)

                        // 인증상태 true
                        isSMSAuth = true
                        // authMobile records the number sent in this request, not the current
                        // field contents. Edits made while the request was in flight therefore
                        // fail the step 2 next-button comparison, and the initCountDownTimer call
                        // below stops the countdown.
                        authMobile = mobile

                        // 인증완료로 타이머 리셋
                        initCountDownTimer()
                    } else if (statusCode == AppConstant.STATUS_CODE_ERROR) {
                        val message = jObj.getString("message")
                        Log.d(TAG, message)
                        gObj.showAlertDialog(activity, getString(R.string.notice), message, AppConstant.alertBtnOK)
                    }
                } catch (je: JSONException) {
                    je.printStackTrace()
                }
            }
        })
        serviceAsyncTask.execute(GlobalSingleton.getInstance().getServiceUrlWithApi(AppConstant.URL_ACCOUNT_SMS_AUTH_CHECK), "POST", sendData.toString())
    }

    private fun requestEmailAuthForServerCall(email: String) {
        // An empty address stops here with a snackbar; no request is made.
        if (email == null || email == "" || email.isEmpty()) {
            val contentView = activity!!.findViewById<View>(android.R.id.content)
            Snackbar.make(contentView, "Invalid Email Address", Snackbar.LENGTH_LONG).show()
            return
        }

        // set User Data
        val sendData = JSONObject()
        try {
            sendData.put("email", email)
        } catch (jerr: JSONException) {
            jerr.printStackTrace()
        }
        Log.d(TAG, sendData.toString())

        val progressDialogMsg = getString(R.string.requesting_msg) + "..."
        val serviceAsyncTask = HttpAsyncTask(activity!!, true, progressDialogMsg, null)
        serviceAsyncTask.setAsyncTaskListener(object : HttpAsyncTask.AsyncTaskListener {
            override fun onPostExecuteComplete(result: String, urlType: String) {
                // Top-Level Result
                // result parsing
                if (result == AppConstant.NETWORK_ERROR || result.isEmpty()) {
                    gObj.showAlertDialogNetworkError(activity!!, "Network Error", 999)
                    return
                }
                var jObj: JSONObject? = null
                try {
                    jObj = JSONObject(result)
                    Log.d(TAG, jObj.toString())
                    val statusCode: String = jObj.getString("statusCode")
                    when {
                        // These branches mirror the SMS request: success restarts the countdown
                        // from 3:00, and an error shows the server message in a snackbar.
                        statusCode == AppConstant.STATUS_CODE_SUCCESS -> {
                            val contentView = activity!!.findViewById<View>(android.R.id.content)
                            Snackbar.make(contentView, "Please check your verification request email.", Snackbar.LENGTH_LONG).show()

                            // 유효시간 초과 오류 메시지 출력을 위해 카운트 다운 시작
                            initCountDownTimer()
                            startCountDownTimer()
                        }
                        statusCode == AppConstant.STATUS_CODE_ERROR -> {
                            val message = jObj.getString("message")
                            Log.d(TAG, message)
                            val contentView = activity!!.findViewById<View>(android.R.id.content)
                            Snackbar.make(contentView, message, Snackbar.LENGTH_LONG).show()
                        }
                    }
                } catch (je: JSONException) {
                    je.printStackTrace()
                }
            }
        })
        serviceAsyncTask.execute(GlobalSingleton.getInstance().getServiceUrlWithApi(AppConstant.URL_ACCOUNT_EMAIL_AUTH2), "POST", sendData.toString())
    }

    private fun requestEmailAuthCheckForServerCall(email: String, authCode: String) {
        if (email == null || email == "" || email.isEmpty()) {
            val contentView = activity!!.findViewById<View>(android.R.id.content)
            Snackbar.make(contentView, "Invalid Email Address", Snackbar.LENGTH_LONG).show()
            return
        }

        // The email code follows the same 4-character minimum as the SMS code and is also sent
        // under the "message" key.
        if (authCode == null || authCode == "" || authCode.length < 4) {
            val contentView = activity!!.findViewById<View>(android.R.id.content)
            Snackbar.make(contentView, "Invalid Email Auth Code", Snackbar.LENGTH_LONG).show()
            return
        }

        // set User Data
        val sendData = JSONObject()
        try {
            sendData.put("email", email)
            sendData.put("message", authCode)
        } catch (jerr: JSONException) {
            jerr.printStackTrace()
        }
        Log.d(TAG, sendData.toString())

        val progressDialogMsg = getString(R.string.requesting_msg) + "..."
        val serviceAsyncTask = HttpAsyncTask(activity!!, true, progressDialogMsg, null)
        serviceAsyncTask.setAsyncTaskListener(object : HttpAsyncTask.AsyncTaskListener {
            override fun onPostExecuteComplete(result: String, urlType: String) {
                // Top-Level Result
                // result parsing
                if (result == AppConstant.NETWORK_ERROR || result.isEmpty()) {
                    gObj.showAlertDialogNetworkError(activity!!, "Network Error", 999)
                    return
                }
                var jObj: JSONObject? = null
                try {
                    jObj = JSONObject(result)
                    Log.d(TAG, jObj.toString())
                    val statusCode: String = jObj.getString("statusCode")
                    if (statusCode == AppConstant.STATUS_CODE_SUCCESS) {
                        gObj.showAlertDialog(activity, getString(R.string.notice), "Email Verification completed.", AppConstant.alertBtnOK)

                        // 인증상태 true
                        isEmailAuth = true
                        // authEmail records the address sent in this request; the step 3 next
                        // button compares it with editEmail.
                        authEmail = email

                        // 인증완료로 타이머 리셋
                        initCountDownTimer()
                    } else if (statusCode == AppConstant.STATUS_CODE_ERROR) {
                        val message = jObj.getString("message")
                        Log.d(TAG, message)
                        gObj.showAlertDialog(activity, getString(R.string.notice), message, AppConstant.alertBtnOK)
                    }
                } catch (je: JSONException) {
                    je.printStackTrace()
                }
            }
        })
        serviceAsyncTask.execute(GlobalSingleton.getInstance().getServiceUrlWithApi(AppConstant.URL_ACCOUNT_EMAIL_AUTH_CHECK2), "POST", sendData.toString())
    }

    private fun requestSignupForServerCall() {
        // save login userdata
        val sendData = JSONObject()
        // The global loginAccount is filled from the form before the request, so it holds these
        // values whatever the server answers. The request body is then built from loginAccount
        // rather than from the views.
        try {
            gObj.loginAccount.accountStorage.userId = editAccountId!!.text.toString()
            gObj.loginAccount.accountStorage.pw = editPw!!.text.toString()
            gObj.loginAccount.accountStorage.email = editEmail!!.text.toString()
            // The name is first and last joined by one space; for example, "First" and "Last" give
            // "First Last". The mobile is the same join that step 2 verified.
            gObj.loginAccount.name = editFirstName!!.text.toString() + " " + editLastName!!.text.toString()
            gObj.loginAccount.mobile = editCountryTel!!.text.toString() + editPhoneNumber!!.text.toString()
            gObj.loginAccount.birthday = editBirthday!!.text.toString()
            if (selCodeCountry != null) {
                gObj.loginAccount.countryCode = selCodeCountry!!.countryCode
                gObj.loginAccount.countryName = selCodeCountry!!.name
            }
            if (selCodeCity != null) {
                gObj.loginAccount.cityCode = selCodeCity!!.cityCode
                gObj.loginAccount.cityName = selCodeCity!!.name
            }
            // The address is sent as an empty string.
            gObj.loginAccount.address = ""
            sendData.put("userid", gObj.loginAccount.accountStorage.userId)
            sendData.put("login_password", gObj.loginAccount.accountStorage.pw)
            sendData.put("email", gObj.loginAccount.accountStorage.email)
            sendData.put("username", gObj.loginAccount.name)
            sendData.put("mobile", gObj.loginAccount.mobile)
            sendData.put("birthday", gObj.loginAccount.birthday)
            sendData.put("country_code", gObj.loginAccount.countryCode)
            sendData.put("city_code", gObj.loginAccount.cityCode)
            sendData.put("city_name", gObj.loginAccount.cityName)
            sendData.put("address", gObj.loginAccount.address)
        } catch (jerr: JSONException) {
            jerr.printStackTrace()
        }

        val progressDialogMsg = getString(R.string.requesting_msg) + "..."
        val serviceAsyncTask = HttpAsyncTask(activity!!, true, progressDialogMsg, null)
        // The server's reply goes to SignupServerCallListener, which is built with this fragment.
        serviceAsyncTask.setAsyncTaskListener(SignupServerCallListener(this))
        serviceAsyncTask.execute(GlobalSingleton.getInstance().getServiceUrlWithApi(AppConstant.URL_ACCOUNT_SIGN_UP), "POST", sendData.toString())
    }

    /**
     * Loads the list only once; it returns early if countries already has entries. Only one read,
     * of at most 6144 bytes, is decoded and parsed.
     */
    private fun loadCountryListFromAsset() {
        if (countries != null && countries.size > 0) {
            return
        }

        val res = resources
        val am = res.assets
        var jsonText: String = ""
        // The asset is expected to be a JSON object whose "country_list" array holds strings, each
        // appended to countries in order.
        try {
            val inputStream = am.open("country_list.json")
            val buffer = ByteArray(6144)
            if (inputStream.read(buffer) > 0) {
                jsonText = String(buffer, Charsets.UTF_8)
                Log.d(TAG, jsonText)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // If reading or parsing fails, countries stays empty, so a later call tries the asset
        // again.
        if (jsonText.isNotEmpty()) {
            try {
                val jObjRoot = JSONObject(jsonText)
                val arrList = jObjRoot.getJSONArray("country_list")
                for (i in 0 until arrList.length()) {
                    val country = arrList.getString(i)
                    countries.add(country)
                }
            } catch (je: JSONException) {
                je.printStackTrace()
            }
        }
    }

    fun backAndCloseProcedure() {
        // The cast requires the host to be a CommonActivity. Clearing its back listener before
        // calling onBackPressed means this fragment's onBack is no longer registered when the
        // press is processed.
        if (!isNetworkThreadOn) {
            (activity as CommonActivity).setOnBackPressedListener(null)
            activity!!.onBackPressed()
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {}

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
                SignupFragment().apply {
                    // These keys match the ones onCreate reads.
                    arguments = Bundle().apply {
                        putString("param1", param1)
                        putString("param2", param2)
                    }
                }
    }

    /**
     * A date picker for the birthday. It returns nothing to the fragment that shows it; instead,
     * it posts the chosen date on the default EventBus.
     */
    class DatePickerDialogSpinnerFragment : AppCompatDialogFragment() {
        private var tagType: String? = null

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // The picker opens on today's date.
            val cal = Calendar.getInstance()
            val year = cal.get(Calendar.YEAR)
            val month = cal.get(Calendar.MONTH)
            val day = cal.get(Calendar.DAY_OF_MONTH)

            // tag is the name passed to show, which is "MyBirthdaySelect" for the step 1 birthday
            // button.
            tagType = tag

            // The dialog uses the platform Theme_Holo_Light_Dialog style, and its window
            // background is made transparent.
            val dialog = DatePickerDialog(activity!!, android.R.style.Theme_Holo_Light_Dialog, dateSetListener, year, month, day)
            dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
            return dialog
        }

        // Posts the selected date as "yyyy.M.d" for the birthday field
        private val dateSetListener = DatePickerDialog.OnDateSetListener { view, year, month, day ->
            val calSelect = Calendar.getInstance()
            // The picker's month is 0-based, so 5 March 1990 arrives as (1990, 2, 5). The +1 below
            // turns this into "1990.3.5", with no zero padding, and 25 December 1990 becomes
            // "1990.12.25".
            calSelect.set(year, month, day)
            val builderDate = StringBuilder()
            builderDate.append(calSelect.get(Calendar.YEAR))
            builderDate.append(".")
            builderDate.append(calSelect.get(Calendar.MONTH) + 1)
            builderDate.append(".")
            builderDate.append(calSelect.get(Calendar.DAY_OF_MONTH))

            EventBus.getDefault().post(MessageRoute(
                    AppConstant.EB_CALENDAR_SELECTED_BIRTHDAY,
                    builderDate.toString()))
        }
    }
}
