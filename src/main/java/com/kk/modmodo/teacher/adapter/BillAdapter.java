/*
 * Binds Bill records to wallet list rows. convert chooses icon, amount colour, sign and title from
 * the bill's type and flag. It formats the amount and date through the two private helpers, then
 * appends the time after the date.
 */
package com.kk.modmodo.teacher.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.adapter.base.CommonAdapter;
import com.kk.modmodo.teacher.adapter.base.ViewHolder;
import com.kk.modmodo.teacher.bean.Bill;
import com.kk.modmodo.teacher.utils.CommonUtils;

import java.util.List;

public class BillAdapter extends CommonAdapter<Bill> {

    public BillAdapter(Context context, List<Bill> datas) {
        super(context, R.layout.kk_item_bill, datas);
    }

    @Override
    public void convert(ViewHolder holder, Bill bill, int position) {
        ImageView ivIcon = holder.getView(R.id.kk_iv_icon);
        TextView tvName = holder.getView(R.id.kk_tv_name);
        TextView tvDes = holder.getView(R.id.kk_tv_des);
        TextView tvDate = holder.getView(R.id.kk_tv_date);
        TextView tvMoney = holder.getView(R.id.kk_tv_money);

        // Type 1 always shows as income. For other types, flag 3 also shows as income titled 赞赏,
        // and everything else is a withdrawal with a minus sign. Under type 1, a flag other than
        // 1, 2 or 3 sets no title.
        if (bill.getType() == 1) {
            ivIcon.setImageResource(R.drawable.kk_wallet_income);
            tvMoney.setTextColor(CommonUtils.getColor(R.color.kk_emphasis_border));
            tvMoney.setText("+" + formatMoney(bill.getAmount()));
            if (bill.getFlag() == 2) {
                tvName.setText("优秀作业奖赏");
            } else if (bill.getFlag() == 1) {
                tvName.setText("工资");
            } else if (bill.getFlag() == 3) {
                tvName.setText("赞赏");
            }
        } else {
            if (bill.getFlag() == 3) {
                ivIcon.setImageResource(R.drawable.kk_wallet_income);
                tvMoney.setTextColor(CommonUtils.getColor(R.color.kk_emphasis_border));
                tvMoney.setText("+" + formatMoney(bill.getAmount()));
                tvName.setText("赞赏");
            } else {
                ivIcon.setImageResource(R.drawable.kk_wallet_withdraw);
                tvMoney.setTextColor(CommonUtils.getColor(R.color.kk_main_tab_default));
                tvMoney.setText("-" + formatMoney(bill.getAmount()));
                tvName.setText("提现");
            }
        }
        // The description is always blanked, so a recycled row never keeps older text.
        tvDes.setText("");
        String date = formatDate(bill.getDate()) + " " + bill.getTime();
        tvDate.setText(date);
    }

    /**
     * Amounts are in hundredths of a yuan. For example, 1500 gives "15元" through integer division,
     * and 1550 gives "15.5元" through double division. Zero or a negative amount gives "0元", with
     * the caller's sign prefix still in front.
     */
    private String formatMoney(int money) {
        String result = "0元";
        if (money > 0) {
            if (money % 100 == 0) {
                result = money / 100 + "元";
            } else {
                double dMoney = money * 1.0 / 100;
                result = dMoney + "元";
            }
        }
        return result;
    }

    /**
     * Expects three dash-separated parts, year-month-day, and returns "month/day" with one leading
     * zero stripped from each. For example, xxxx-03-05 becomes "3/5". Null, empty or any other
     * shape is returned unchanged.
     */
    private String formatDate(String date) {
        String result = date;
        if (!TextUtils.isEmpty(date)) {
            String[] strArray = date.split("-");
            if (strArray != null && strArray.length == 3) {
                String month = strArray[1];
                if (strArray[1].charAt(0) == '0') {
                    month = strArray[1].substring(1, strArray[1].length());
                }

                String day = strArray[2];
                if (strArray[2].charAt(0) == '0') {
                    day = strArray[2].substring(1, strArray[2].length());
                }

                result = month + "/" + day;
            }
        }
        return result;
    }
}
