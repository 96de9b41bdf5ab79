/*
 * Each press of pay_button calls Billing.pay() on the spot, inside the click handler on the main
 * thread. pay_status then reads paid or unpaid depending on the boolean result.
 */
package com.weldedor.spl.paymentwall

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.paymentwall.pwunifiedsdk.Billing
import com.weldedor.spl.BaseActivity
import com.weldedor.spl.R

/**
 * The VIP offer; the pay button asks the billing service and shows its answer.
 */
class PayGoodsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pay_goods)
        findViewById<View>(R.id.pay_button).setOnClickListener {
            findViewById<TextView>(R.id.pay_status).setText(if (Billing.pay()) R.string.paid else R.string.unpaid)
        }
    }
}
