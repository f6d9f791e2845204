/*
 * Binds unlock records into a list with two row layouts, using a delegate multi-type adapter that
 * also offers load-more support. The constructor registers a type delegate that reads each
 * record's getType, mapping 1 to the phone layout and 2 to the bank layout. The library then calls
 * convert for each visible row with a holder of the matching layout. convert checks the business
 * SN first, since an empty one overrides the stored business status, then picks a carrier logo set
 * and a status image, colors and background, and applies them together. setData appends to the
 * adapter's existing rows rather than replacing them.
 */
package com.symetor.szeasybankone.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.symetor.szeasybankone.R;
import com.chad.library.adapter.base.BaseDelegateMultiAdapter;
import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.brivono.db.UnlockRecordItem;

import java.util.List;

public class CustomUnlockRecordAdapter extends BaseDelegateMultiAdapter<UnlockRecordItem, BaseViewHolder> implements LoadMoreModule {

    private Context mContext;
    /**
     * Type codes compared against UnlockRecordItem.getType(). Each one is tied to its row layout
     * in the constructor.
     */
    public static final int PhoneCard_Type = 1;
    public static final int BankCard_Type = 2;

    public CustomUnlockRecordAdapter(Context mContext) {
        this.mContext = mContext;

        // The delegate returns the record's own type, so a record whose type is neither 1 nor 2
        // has no layout registered here.
        setMultiTypeDelegate(new BaseMultiTypeDelegate<UnlockRecordItem>() {
            @Override
            public int getItemType(List<? extends UnlockRecordItem> data, int position) {
                return data.get(position).getType();
            }
        });

        getMultiTypeDelegate()
                .addItemType(PhoneCard_Type, R.layout.phone_item_layout)
                .addItemType(BankCard_Type, R.layout.bank_item_layout);
    }

    /**
     * Appends through addData, so calling this twice with the same three-item list shows six rows.
     */
    public void setData(List<UnlockRecordItem> mList) {

        addData(mList);
    }

    public void clearData() {
    }

    @Override
    protected void convert(BaseViewHolder helper, UnlockRecordItem item) {


        // The holder's view type comes from the delegate above, so it equals item.getType() for
        // this row.
        int type = helper.getItemViewType();
        // This value may be replaced by -1 below, and the result drives both the logo switch and
        // the status switch.
        int businessStatus = item.getBusinessStatus();
        if (type == PhoneCard_Type) {
            String mobile = item.getMobile();
            int mobileType = item.getCarrierNo();
            int status_image = -1;
            int xinpian_logo_image = -1;
            int font_color = -1;
            int root_view_bg = -1;
            int apply_text_visible = -1;
            int front_logo_image = -1;
            int back_logo_image = -1;


            // Groups the number as three, four and the rest, so "12345678901" becomes "123 4567
            // 8901". A null mobile, or one shorter than seven characters, throws before anything
            // else on the row is set.
            helper.setText(R.id.phone_textview, String.format("%s %s %s", mobile.substring(0, 3), mobile.substring(3, 7), mobile.substring(7)));
            // This runs before the logo switch, so the front logo follows the same status as the
            // background. A null or empty business SN sends the row to the default case.
            if (TextUtils.isEmpty(item.getBusinessSN())) {
                businessStatus = -1;
            }
            // Carrier numbers 1, 2 and 3 each pick their own logo pair, and every other number
            // picks the unknown pair. The gray front variant is chosen for statuses 1 and 4.
            switch (mobileType) {
                case 1:
                    front_logo_image = businessStatus == 1 || businessStatus == 4 ? R.mipmap.dianxin_logo2_gray_bg : R.mipmap.dianxin_logo2;
                    back_logo_image = R.mipmap.dianxin_logo;
                    break;
                case 2:
                    front_logo_image = businessStatus == 1 || businessStatus == 4 ? R.mipmap.yidong_logo2_gray_bg : R.mipmap.yidong_logo2;
                    back_logo_image = R.mipmap.yidong_logo;
                    break;
                case 3:
                    front_logo_image = businessStatus == 1 || businessStatus == 4 ? R.mipmap.liantong_logo2_gray_bg : R.mipmap.liantong_logo2;
                    back_logo_image = R.mipmap.liantong_logo;
                    break;
                default:
                    front_logo_image = businessStatus == 1 || businessStatus == 4 ? R.mipmap.unknown_logo2_gray_bg : R.mipmap.unknown_logo2;
                    back_logo_image = R.mipmap.unknown_logo;
                    break;
            }
            // Statuses 1 and 4 give the gray look: gray background, divider-colored text and the
            // gray chip logo. Statuses 0, 2, 3 and 5 give the white look, each with its own status
            // image. The default, reached by -1 or any unlisted value, is the only branch that
            // shows the apply text.
            switch (businessStatus) {
                case 0:
                    status_image = R.mipmap.yitijiao;
                    font_color = R.color.font_grey_m;
                    xinpian_logo_image = R.mipmap.xinpian_logo;
                    root_view_bg = R.mipmap.phone_white_bg;
                    apply_text_visible = View.GONE;
                    break;
                case 1:
                    status_image = R.mipmap.yanzhengshibai;
                    font_color = R.color.title_divider;
                    xinpian_logo_image = R.mipmap.xinpian_logo_gray;
                    root_view_bg = R.mipmap.phone_gray_bg;
                    apply_text_visible = View.GONE;
                    break;
                case 2:
                case 3:
                    status_image = R.mipmap.yishenqing;
                    font_color = R.color.font_grey_m;
                    xinpian_logo_image = R.mipmap.xinpian_logo;
                    root_view_bg = R.mipmap.phone_white_bg;
                    apply_text_visible = View.GONE;
                    break;
                case 4:
                    status_image = R.mipmap.yijujue;
                    font_color = R.color.title_divider;
                    xinpian_logo_image = R.mipmap.xinpian_logo_gray;
                    root_view_bg = R.mipmap.phone_gray_bg;
                    apply_text_visible = View.GONE;
                    break;
                case 5:
                    status_image = R.mipmap.yijiefeng;
                    font_color = R.color.font_grey_m;
                    xinpian_logo_image = R.mipmap.xinpian_logo;
                    root_view_bg = R.mipmap.phone_white_bg;
                    apply_text_visible = View.GONE;
                    break;
                default:
                    status_image = R.mipmap.yifengting;
                    font_color = R.color.font_grey_m;
                    xinpian_logo_image = R.mipmap.xinpian_logo;
                    root_view_bg = R.mipmap.phone_white_bg;
                    apply_text_visible = View.VISIBLE;
                    break;
            }


            // Each switch has a default that assigns every variable, so none of the -1 starting
            // values reaches these setters.
            helper.setBackgroundResource(R.id.root_layout, root_view_bg);

            helper.setTextColorRes(R.id.phone_textview, font_color);
            helper.setImageResource(R.id.status_imageview, status_image);
            helper.setImageResource(R.id.xinpian_logo, xinpian_logo_image);
            helper.setImageResource(R.id.front_logo, front_logo_image);
            helper.setImageResource(R.id.back_logo, back_logo_image);
            // The phone branch sets only the apply text's visibility. The chip logo keeps whatever
            // visibility the phone layout gives it.
            helper.getView(R.id.apply_textview).setVisibility(apply_text_visible);
        } else if (type == BankCard_Type) {
            String bankName = item.getCardBank();
            String bankCardNo = item.getCardNumber();
            int status_image = -1;
            int xinpian_logo_image = -1;
            int font_color = -1;
            int root_view_bg = -1;
            int apply_text_visible = -1;


            // The bank name and card number are shown as stored, with no grouping or formatting.
            helper.setText(R.id.bankname_textview, bankName);
            helper.setText(R.id.bankcard_textview, bankCardNo);
            // Same override as the phone row: an empty business SN sends this row to the default
            // branch, which shows the apply text.
            if (TextUtils.isEmpty(item.getBusinessSN())) {
                businessStatus = -1;
            }
            // Uses the same grouping as the phone row, with 1 and 4 gray and the default showing
            // the apply text. Status 5 and the default use images of their own, and bank rows have
            // no carrier logos.
            switch (businessStatus) {
                case 0:
                    status_image = R.mipmap.yitijiao;
                    font_color = R.color.font_grey_m;
                    xinpian_logo_image = R.mipmap.xinpian_logo;
                    root_view_bg = R.mipmap.bank_white_bg;
                    apply_text_visible = View.GONE;
                    break;
                case 1:
                    status_image = R.mipmap.yanzhengshibai;
                    font_color = R.color.title_divider;
                    xinpian_logo_image = R.mipmap.xinpian_logo_gray;
                    root_view_bg = R.mipmap.bank_gray_bg;
                    apply_text_visible = View.GONE;
                    break;
                case 2:
                case 3:
                    status_image = R.mipmap.yishenqing;
                    font_color = R.color.font_grey_m;
                    xinpian_logo_image = R.mipmap.xinpian_logo;
                    root_view_bg = R.mipmap.bank_white_bg;
                    apply_text_visible = View.GONE;
                    break;
                case 4:
                    status_image = R.mipmap.yijujue;
                    font_color = R.color.title_divider;
                    xinpian_logo_image = R.mipmap.xinpian_logo_gray;
                    root_view_bg = R.mipmap.bank_gray_bg;
                    apply_text_visible = View.GONE;
                    break;
                case 5:
                    status_image = R.mipmap.yijiedong;
                    font_color = R.color.font_grey_m;
                    xinpian_logo_image = R.mipmap.xinpian_logo;
                    root_view_bg = R.mipmap.bank_white_bg;
                    apply_text_visible = View.GONE;
                    break;
                default:
                    status_image = R.mipmap.yidongjie;
                    font_color = R.color.font_grey_m;
                    xinpian_logo_image = R.mipmap.xinpian_logo;
                    root_view_bg = R.mipmap.bank_white_bg;
                    apply_text_visible = View.VISIBLE;
                    break;
            }


            helper.setBackgroundResource(R.id.root_layout, root_view_bg);

            helper.setImageResource(R.id.status_imageview, status_image);
            helper.setImageResource(R.id.xinpian_logo, xinpian_logo_image);
            helper.setTextColorRes(R.id.bankname_textview, font_color);
            helper.setTextColorRes(R.id.bankcard_textview, font_color);
            helper.getView(R.id.apply_textview).setVisibility(apply_text_visible);
            // Shows the chip logo exactly when the apply text is hidden, so a default-status bank
            // row shows the apply text in the chip's place.
            helper.getView(R.id.xinpian_logo).setVisibility(apply_text_visible == View.GONE ? View.VISIBLE : View.GONE);

        }
    }
}
