/*
 * Binds the same unlock records to a RecyclerView with a hand-written adapter and view holders
 * instead of a library base class. getItemViewType returns each record's type, and
 * onCreateViewHolder inflates the phone layout for 1 or the bank layout for 2 into a holder
 * subclass that looks up its child views once. onBindViewHolder then casts the holder back by the
 * record's type and fills it. The carrier is derived from the phone number through
 * Utils.getMobileName rather than read from the record, and the status-to-look mapping differs
 * from the delegate-based adapter. The list is held by reference and grown by setData.
 */
package com.symetor.szeasybankone.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.symetor.szeasybankone.R;
import com.brivono.common.Utils;
import com.brivono.db.UnlockRecordItem;

import java.util.ArrayList;
import java.util.List;

public class UnlockRecordAdapter extends RecyclerView.Adapter<UnlockRecordAdapter.MyViewHolder> {
    /**
     * This stays null after the one-argument constructor until setData runs. getItemCount and
     * getItemViewType dereference it, so setData must come before the RecyclerView asks for items.
     */
    private List<UnlockRecordItem> mList;
    private Context mContext;

    public UnlockRecordAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * Keeps the caller's list object itself, so later setData and clearData calls change that same
     * list.
     */
    public UnlockRecordAdapter(Context context, List<UnlockRecordItem> mList) {
        this.mContext = context;
        this.mList = mList;
    }

    /**
     * Creates the list lazily, appends the new records and redraws everything; two calls with
     * three records each leave six rows.
     */
    public void setData(List<UnlockRecordItem> mList) {
        if (this.mList == null)
            this.mList = new ArrayList<>();
        this.mList.addAll(mList);
        notifyDataSetChanged();
    }

    /**
     * Does not notify the RecyclerView, so the emptied list appears only after the next notify,
     * such as the one setData issues.
     */
    public void clearData() {
        if (mList != null)
            mList.clear();
    }

    /**
     * This value is passed to onCreateViewHolder as viewType, so it must be 1 or 2 for a holder to
     * be created.
     */
    @Override
    public int getItemViewType(int position) {
        return mList.get(position).getType();
    }

    /**
     * Looks up the phone row's child views once per inflated row, so binding only sets their
     * content.
     */
    static class PhoneCardViewHolder extends MyViewHolder {
        View root_layout;
        TextView phone_textview;
        ImageView status_imageview;
        ImageView xinpian_logo;
        ImageView front_logo;
        ImageView back_logo;
        View apply_textview;

        public PhoneCardViewHolder(View itemView) {
            super(itemView);
            root_layout = itemView.findViewById(R.id.root_layout);
            phone_textview = itemView.findViewById(R.id.phone_textview);
            status_imageview = itemView.findViewById(R.id.status_imageview);
            xinpian_logo = itemView.findViewById(R.id.xinpian_logo);
            front_logo = itemView.findViewById(R.id.front_logo);
            back_logo = itemView.findViewById(R.id.back_logo);
            apply_textview = itemView.findViewById(R.id.apply_textview);
        }
    }

    /**
     * Does the same caching for the bank row, which has text fields for the bank name and card
     * number but no carrier logos.
     */
    static class BankCardViewHolder extends MyViewHolder {
        View root_layout;
        TextView bankname_textview;
        TextView bankcard_textview;
        ImageView status_imageview;
        ImageView xinpian_logo;
        View apply_textview;

        public BankCardViewHolder(View itemView) {
            super(itemView);
            root_layout = itemView.findViewById(R.id.root_layout);
            bankname_textview = itemView.findViewById(R.id.bankname_textview);
            bankcard_textview = itemView.findViewById(R.id.bankcard_textview);
            status_imageview = itemView.findViewById(R.id.status_imageview);
            xinpian_logo = itemView.findViewById(R.id.xinpian_logo);
            apply_textview = itemView.findViewById(R.id.apply_textview);
        }
    }

    /**
     * A common base class, so the adapter can be typed on one holder class while creating either
     * subclass.
     */
    static class MyViewHolder extends RecyclerView.ViewHolder {

        public MyViewHolder(View view) {
            super(view);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than 1 or 2 leaves this null, and null is what gets returned.
        MyViewHolder myViewHolder = null;
        if (viewType == 1) {
            // Passing the parent with attach set to false applies the parent's layout params
            // without adding the view; the RecyclerView attaches it itself.
            View view = LayoutInflater.from(mContext).inflate(R.layout.phone_item_layout, parent, false);
            myViewHolder = new PhoneCardViewHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.bank_item_layout, parent, false);
            myViewHolder = new BankCardViewHolder(view);
        }
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final UnlockRecordItem item = mList.get(position);
        // The type is read from the item again. It matches getItemViewType, so the casts below fit
        // the holder created for this position.
        int type = item.getType();
        int businessStatus = item.getBusinessStatus();
        if(type == 1){
            String mobile = item.getMobile();
            // Only the lookup uses the trimmed number, while the display below uses it untrimmed.
            // For example, " 12345678901" would show as " 12 3456 78901".
            int mobileType = Utils.getMobileName(mobile.trim());
            int status_image = -1;
            int xinpian_logo_image = -1;
            int font_color = -1;
            int root_view_bg = -1;
            int apply_text_visible = -1;

            int front_logo_image = -1;
            int back_logo_image = -1;
            PhoneCardViewHolder pholder = (PhoneCardViewHolder)holder;
            pholder.phone_textview.setText(String.format("%s %s %s", mobile.substring(0, 3), mobile.substring(3, 7), mobile.substring(7)));
            if (TextUtils.isEmpty(item.getBusinessSN())) {
                businessStatus = -1;
            }
            // Codes 3, 2 and 1 from Utils.getMobileName each pick a logo pair, and anything else
            // picks the unknown pair. Only status 3 gives the gray front logo, so an empty
            // business SN (status -1) keeps it in color.
            switch (mobileType){
                case 3:
                    front_logo_image = businessStatus == 3 ? R.mipmap.yidong_logo2_gray_bg : R.mipmap.yidong_logo2;
                    back_logo_image = R.mipmap.yidong_logo;
                    break;
                case 2:
                    front_logo_image = businessStatus == 3 ? R.mipmap.liantong_logo2_gray_bg : R.mipmap.liantong_logo2;
                    back_logo_image = R.mipmap.liantong_logo;
                    break;
                case 1:
                    front_logo_image = businessStatus == 3 ? R.mipmap.dianxin_logo2_gray_bg : R.mipmap.dianxin_logo2;
                    back_logo_image = R.mipmap.dianxin_logo;
                    break;
                default:
                    front_logo_image = businessStatus == 3 ? R.mipmap.unknown_logo2_gray_bg : R.mipmap.unknown_logo2;
                    back_logo_image = R.mipmap.unknown_logo;
                    break;
            }
            // Here statuses 0, 2 and 3 get the gray background, divider-colored text and gray chip
            // logo. Statuses 1, 4 and 5 get the white look with their own status images. The
            // default, including -1, is the only branch that shows the apply text.
            switch (businessStatus) {
                case 0:
                    status_image = R.mipmap.yitijiao;
                    font_color = R.color.title_divider;
                    xinpian_logo_image = R.mipmap.xinpian_logo_gray;
                    root_view_bg = R.mipmap.phone_gray_bg;
                    apply_text_visible = View.GONE;
                    break;
                case 1:
                    status_image = R.mipmap.yanzhengshibai;
                    font_color = R.color.font_grey_m;
                    xinpian_logo_image = R.mipmap.xinpian_logo;
                    root_view_bg = R.mipmap.phone_white_bg;
                    apply_text_visible = View.GONE;
                    break;
                case 2:
                case 3:
                    status_image = R.mipmap.yishenqing;
                    font_color = R.color.title_divider;
                    xinpian_logo_image = R.mipmap.xinpian_logo_gray;
                    root_view_bg = R.mipmap.phone_gray_bg;
                    apply_text_visible = View.GONE;
                    break;
                case 4:
                    status_image = R.mipmap.yijujue;
                    font_color = R.color.font_grey_m;
                    xinpian_logo_image = R.mipmap.xinpian_logo;
                    root_view_bg = R.mipmap.phone_white_bg;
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
            // Every switch branch, default included, assigns all the resource ids, so none of the
            // -1 starting values is passed to getDrawable or getColor.
            pholder.root_layout.setBackground(mContext.getResources().getDrawable(root_view_bg));
            pholder.phone_textview.setTextColor(mContext.getResources().getColor(font_color));
            pholder.status_imageview.setImageDrawable(mContext.getResources().getDrawable(status_image));
            pholder.xinpian_logo.setImageDrawable(mContext.getResources().getDrawable(xinpian_logo_image));
            pholder.front_logo.setImageDrawable(mContext.getResources().getDrawable(front_logo_image));
            pholder.back_logo.setImageDrawable(mContext.getResources().getDrawable(back_logo_image));
            pholder.apply_textview.setVisibility(apply_text_visible);
        }else if(type == 2){
            String bankName = item.getCardBank();
            String bankCardNo = item.getCardNumber();
            int status_image = -1;
            int xinpian_logo_image = -1;
            int font_color = -1;
            int root_view_bg = -1;
            int apply_text_visible = -1;

            BankCardViewHolder bholder = (BankCardViewHolder)holder;
            bholder.bankname_textview.setText(bankName);
            bholder.bankcard_textview.setText(bankCardNo);
            // An empty business SN forces the default branch, which shows the apply text and hides
            // the chip logo at the end.
            if (TextUtils.isEmpty(item.getBusinessSN())) {
                businessStatus = -1;
            }
            // Only statuses 2 and 3 get the gray bank background and gray chip. Status 0 keeps the
            // white background but uses divider-colored text.
            switch (businessStatus) {
                case 0:
                    status_image = R.mipmap.yitijiao;
                    font_color = R.color.title_divider;
                    xinpian_logo_image = R.mipmap.xinpian_logo;
                    root_view_bg = R.mipmap.bank_white_bg;
                    apply_text_visible = View.GONE;
                    break;
                case 1:
                    status_image = R.mipmap.yanzhengshibai;
                    font_color = R.color.font_grey_m;
                    xinpian_logo_image = R.mipmap.xinpian_logo;
                    root_view_bg = R.mipmap.bank_white_bg;
                    apply_text_visible = View.GONE;
                    break;
                case 2:
                case 3:
                    status_image = R.mipmap.yishenqing;
                    font_color = R.color.title_divider;
                    xinpian_logo_image = R.mipmap.xinpian_logo_gray;
                    root_view_bg = R.mipmap.bank_gray_bg;
                    apply_text_visible = View.GONE;
                    break;
                case 4:
                    status_image = R.mipmap.yijujue;
                    font_color = R.color.font_grey_m;
                    xinpian_logo_image = R.mipmap.xinpian_logo;
                    root_view_bg = R.mipmap.bank_white_bg;
                    apply_text_visible = View.GONE;
                    break;
                case 5:
                    status_image = R.mipmap.yijiefeng;
                    font_color = R.color.font_grey_m;
                    xinpian_logo_image = R.mipmap.xinpian_logo;
                    root_view_bg = R.mipmap.bank_white_bg;
                    apply_text_visible = View.GONE;
                    break;
                default:
                    status_image = R.mipmap.yifengting;
                    font_color = R.color.font_grey_m;
                    xinpian_logo_image = R.mipmap.xinpian_logo;
                    root_view_bg = R.mipmap.bank_white_bg;
                    apply_text_visible = View.VISIBLE;
                    break;
            }
            bholder.root_layout.setBackground(mContext.getResources().getDrawable(root_view_bg));
            bholder.bankname_textview.setTextColor(mContext.getResources().getColor(font_color));
            bholder.bankcard_textview.setTextColor(mContext.getResources().getColor(font_color));
            bholder.status_imageview.setImageDrawable(mContext.getResources().getDrawable(status_image));
            bholder.xinpian_logo.setImageDrawable(mContext.getResources().getDrawable(xinpian_logo_image));
            bholder.apply_textview.setVisibility(apply_text_visible);
            // The chip logo is visible exactly when the apply text is hidden. The phone branch
            // never changes the chip's visibility, and rows are reused only within their own view
            // type, so a phone row never inherits this setting.
            bholder.xinpian_logo.setVisibility(apply_text_visible == View.GONE ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // Counts the records in mList, which must already be set as described at the field.
        return mList.size();
    }
}
