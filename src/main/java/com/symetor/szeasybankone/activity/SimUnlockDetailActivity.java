/*
 * Shows one SIM-card unlock record, passed in through the launching intent, on a read-only screen.
 * onCreate first sizes a four-column progress row and a matching row of nodes and connecting lines
 * from the screen width. It then reads the record, formats the phone number and picks the carrier
 * look. Last, it maps the record's business status onto the nodes, the lines, three review panels
 * and a result panel. onClick handles the two views registered in onCreate: the back button closes
 * the screen, and the question view opens a help page in WebviewActivity. No fields are kept, so
 * everything is built once from the intent when the activity is created.
 */
package com.symetor.szeasybankone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bjxz.srhy.R;
import com.brivono.common.Utils;
import com.brivono.db.UnlockRecordItem;
import com.brivono.net.NetConstants;

public class SimUnlockDetailActivity extends BaseActivity {

    /**
     * Builds the whole screen in one pass. The content view must be set before any findViewById
     * call. The widths are computed before the record is read, so the sizing never depends on the
     * record's contents.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sim_unlock_detail);

        // The back button is made visible and sent to onClick, where it finishes the activity.
        View backView = findViewById(R.id.back_btn);
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(this);


        TextView titleTextView = findViewById(R.id.title_text_view);
        TextView phoneTextView = findViewById(R.id.phone_textview);
        TextView companyTipTextView = findViewById(R.id.company_tip);
        TextView companyTextView = findViewById(R.id.company_textview);

        // This card's background and the logo below are replaced later according to the carrier
        // code, but only when the phone number has 11 characters.
        View phoneRelativeLayout = findViewById(R.id.phone_layout);
        TextView phoneTextView2 = findViewById(R.id.phone_textview2);
        ImageView logoImageView = findViewById(R.id.logo_imageview);

        LinearLayout progressLayout = findViewById(R.id.progress_layout);

        //----------------------------
        int _screenWidth = Utils.getScreenWidth();
        // Both the progress columns and the node row below use this width. If they were computed
        // differently, the nodes would drift away from their columns. If getScreenWidth() gives 1080
        // and dp2px(15), dp2px(10) give 45 and 30, this is 1080 - 90 - 30 = 960.
        int _viewWidth = _screenWidth - Utils.dp2px(15) * 2 - Utils.dp2px(10);
        // Every child of the progress row gets a quarter of _viewWidth, so a width of 960 gives
        // 240 each. Integer division drops the remainder: with 961 each column is still 240 and
        // one pixel is left over. The row fills the width only with exactly four children; three
        // would leave a quarter empty.
        int childCount = progressLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View _childV = progressLayout.getChildAt(i);
            ViewGroup.LayoutParams _newLayoutParams = _childV.getLayoutParams();
            _newLayoutParams.width = _viewWidth / 4;
            progressLayout.getChildAt(i).setLayoutParams(_newLayoutParams);
        }

        //----------------------------
        LinearLayout nodeLayout = findViewById(R.id.node_layout);
        View node2View = findViewById(R.id.node_2);
        View node3View = findViewById(R.id.node_3);
        View node4View = findViewById(R.id.node_4);

        // Four f(30) widths and three lines take up _viewWidth minus one line. The padding of half
        // a line on each side gives that line back, so one node plus one line is a quarter of
        // _viewWidth and each node sits under one progress column. With _viewWidth 960 and
        // dp2px(30) 90, the line is 150 and the padding 75: 4*90 + 3*150 + 2*75 = 960.
        int _nodeLineWidth = (_viewWidth - Utils.dp2px(30) * 4) / 4;
        // For an odd line width the halves round down: a line of 151 gives padding 75 on each
        // side, leaving the row one pixel short.
        int _nodeLayoutPadding = _nodeLineWidth / 2;
        nodeLayout.setPadding(_nodeLayoutPadding, 0, _nodeLayoutPadding, 0);
        View line1 = findViewById(R.id.node_line1);
        View line2 = findViewById(R.id.node_line2);
        View line3 = findViewById(R.id.node_line3);

        // line1's params object is reused for line2 and line3, so all three views share one
        // instance. Any margins or weights line2 and line3 had in the layout are replaced by
        // line1's, and a later change to this object affects all three lines.
        ViewGroup.LayoutParams line_lp = line1.getLayoutParams();
        line_lp.width = _nodeLineWidth;

        line1.setLayoutParams(line_lp);
        line2.setLayoutParams(line_lp);
        line3.setLayoutParams(line_lp);

        //-----------------------------------------------------
        View firstVerifyLayout = findViewById(R.id.verify_first_layout);
        View secondVerifyLayout = findViewById(R.id.verify_second_layout);
        View lastVerifyLayout = findViewById(R.id.verify_last_layout);
        TextView firstVerifyTextView = findViewById(R.id.verify_first_result_textview);
        TextView secondVerifyTextView = findViewById(R.id.verify_second_result_textview);
        TextView lastVerifyTextView = findViewById(R.id.verify_last_result_textview);


        //-----------------------------------------------------
        View applyProgressLayout = findViewById(R.id.apply_progress_layout);
        TextView applyProgressTextView = findViewById(R.id.apply_progress_textview);
        TextView applyProgressDetailTextView = findViewById(R.id.apply_progress_detail_textview);


        // The question view is routed to onClick, which opens the help page.
        View faqView = findViewById(R.id.question_view);
        faqView.setOnClickListener(this);


        // Callers must put an UnlockRecordItem under the key "data"; every getter below is called
        // on it directly, with no null check.
        UnlockRecordItem recordItem = getIntent().getParcelableExtra("data");

        titleTextView.setText("解封手机卡记录详情");
        companyTipTextView.setText("通讯运营商：");

        String phoneStr = recordItem.getMobile();

        // Only an 11-character number is split and shown. For any other length, the two phone
        // views, the carrier name, the card background and the logo keep what the layout gives
        // them. For "12345678901" the format gives "123 4567 8901", written to both phone views.
        if (phoneStr.length() == 11) {
            int companyType = recordItem.getCarrierNo();

            String phone = String.format("%s %s %s", phoneStr.substring(0, 3), phoneStr.substring(3, 7), phoneStr.substring(7));
            phoneTextView.setText(phone);
            phoneTextView2.setText(phone);

            // The unknown background and an empty logo are set first, so the default branch below
            // only has to set the name; codes 1 to 3 overwrite both.
            phoneRelativeLayout.setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg_unknown));
            logoImageView.setImageDrawable(null);


            String _company = null;
            // Carrier codes 1, 2 and 3 each choose their own background, logo and name. Any other
            // value, including 0 or a negative, shows the unknown-carrier label over the unknown
            // background set above.
            switch (companyType) {
                case 1:
                    phoneRelativeLayout.setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg_dianxin));
                    logoImageView.setImageDrawable(getResources().getDrawable(R.mipmap.logo_dianxin));
                    _company = "中国电信";
                    break;
                case 2:
                    phoneRelativeLayout.setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg_yidong));
                    logoImageView.setImageDrawable(getResources().getDrawable(R.mipmap.logo_yidong));
                    _company = "中国移动";
                    break;
                case 3:
                    phoneRelativeLayout.setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg_liantong));
                    logoImageView.setImageDrawable(getResources().getDrawable(R.mipmap.logo_liantong));
                    _company = "中国联通";
                    break;
                default:
                    _company = "未知运营商";
                    break;
            }

            companyTextView.setText(_company);
        }

        //-----------------------------------------------------
        int _unlockState = recordItem.getType();
        String _applyDateString;
        String _verifyDateString;
        String _resultString;

        long applyTimestamp = recordItem.getBusinessTime();
        long verifyTimestamp = recordItem.getLastHanderTime();
        _applyDateString = DateFormat.format("yyyy年MM月dd日 HH:mm", applyTimestamp).toString();
        _verifyDateString = DateFormat.format("yyyy年MM月dd日 HH:mm", verifyTimestamp).toString();

        int _verifyStatus = recordItem.getBusinessStatus();


        // Cases 0, 1 and 3 to 8 each set all three nodes, all three lines and all three panel
        // backgrounds; case 2 does so only for its two known codes. Text colors are set only on
        // panels that get a non-empty label, so an emptied panel keeps whatever color the layout
        // gave it. The default branch changes no views and leaves the result text empty.
        switch (_verifyStatus) {
            // Only line1 turns blue. Node 2 shows as the current step, and the first panel reads
            // "under review" in light orange.
            case 0:
                // 初审中
                node2View.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_bg_blackgray));
                node3View.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_bg_gray));
                node4View.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_bg_gray));
                line1.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_line_blue));
                line2.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_line_gray));
                line3.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_line_gray));

                firstVerifyLayout.setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg_verifying));
                secondVerifyLayout.setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg_verify_fail));
                lastVerifyLayout.setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg_verify_fail));

                firstVerifyTextView.setTextColor(getResources().getColor(R.color.text_light_orange));
                firstVerifyTextView.setText("审核中");
                secondVerifyTextView.setText("");
                lastVerifyTextView.setText("");

                _resultString = "初审审核中...";
                break;
            // Unlike status 0, line1 is gray too, so nothing past node 1 shows as reached. The
            // first panel is marked as not passed, in red.
            case 1:
                // 初审 未通过
                node2View.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_bg_gray));
                node3View.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_bg_gray));
                node4View.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_bg_gray));
                line1.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_line_gray));
                line2.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_line_gray));
                line3.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_line_gray));

                firstVerifyLayout.setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg_verify_fail));
                secondVerifyLayout.setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg_verify_fail));
                lastVerifyLayout.setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg_verify_fail));

                firstVerifyTextView.setTextColor(getResources().getColor(R.color.red));
                firstVerifyTextView.setText("未通过");
                secondVerifyTextView.setText("");
                lastVerifyTextView.setText("");

                _resultString = "初审━━未通过";
                break;
            // Status 2 is split by the record's fail-reason code. The first code gives exactly the
            // look and result text of statuses 3 and 8, and the second exactly those of status 6.
            // The literal is on the left of equals, so a null code reaches the last branch instead
            // of throwing. Any other code, null included, leaves every view untouched and sets an
            // empty result text, and the result panel is still shown below.
            case 2:
                String verifyCode = recordItem.getFailReasonCode();

                if ("01110001".equals(verifyCode)) {

                    node2View.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_bg_blue));
                    node3View.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_bg_blue));
                    node4View.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_bg_blackgray));
                    line1.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_line_blue));
                    line2.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_line_blue));
                    line3.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_line_blue));

                    firstVerifyLayout.setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg_verify_success));
                    secondVerifyLayout.setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg_verify_success));
                    lastVerifyLayout.setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg_verifying));

                    firstVerifyTextView.setTextColor(getResources().getColor(R.color.white));
                    firstVerifyTextView.setText("通过");

                    secondVerifyTextView.setTextColor(getResources().getColor(R.color.white));
                    secondVerifyTextView.setText("通过");

                    lastVerifyTextView.setTextColor(getResources().getColor(R.color.text_light_orange));
                    lastVerifyTextView.setText("审核中");

                    _resultString = "最终审核审核中...";
                } else if ("04110001".equals(recordItem.getFailReasonCode())) {

                    node2View.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_bg_blue));
                    node3View.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_bg_blackgray));
                    node4View.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_bg_gray));
                    line1.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_line_blue));
                    line2.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_line_blue));
                    line3.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_line_gray));

                    firstVerifyLayout.setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg_verify_success));
                    secondVerifyLayout.setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg_verifying));
                    lastVerifyLayout.setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg_verify_fail));

                    firstVerifyTextView.setTextColor(getResources().getColor(R.color.white));
                    firstVerifyTextView.setText("通过");

                    secondVerifyTextView.setTextColor(getResources().getColor(R.color.text_light_orange));
                    secondVerifyTextView.setText("审核中");

                    lastVerifyTextView.setText("");

                    _resultString = "复审审核中...";
                } else
                    _resultString = "";
                break;
            // Same settings as status 8 and as the first code of status 2: both reviews passed and
            // node 4 is the current step.
            case 3:
                node2View.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_bg_blue));
                node3View.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_bg_blue));
                node4View.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_bg_blackgray));
                line1.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_line_blue));
                line2.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_line_blue));
                line3.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_line_blue));

                firstVerifyLayout.setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg_verify_success));
                secondVerifyLayout.setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg_verify_success));
                lastVerifyLayout.setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg_verifying));

                firstVerifyTextView.setTextColor(getResources().getColor(R.color.white));
                firstVerifyTextView.setText("通过");

                secondVerifyTextView.setTextColor(getResources().getColor(R.color.white));
                secondVerifyTextView.setText("通过");

                lastVerifyTextView.setTextColor(getResources().getColor(R.color.text_light_orange));
                lastVerifyTextView.setText("审核中");

                _resultString = "最终审核审核中...";
                break;
            // Both reviews passed, but line3 and node 4 stay gray, and the last panel reads
            // "unlock failed" in red.
            case 4:
                // 解封失败
                node2View.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_bg_blue));
                node3View.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_bg_blue));
                node4View.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_bg_gray));
                line1.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_line_blue));
                line2.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_line_blue));
                line3.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_line_gray));

                firstVerifyLayout.setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg_verify_success));
                secondVerifyLayout.setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg_verify_success));
                lastVerifyLayout.setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg_verify_fail));

                firstVerifyTextView.setTextColor(getResources().getColor(R.color.white));
                firstVerifyTextView.setText("通过");

                secondVerifyTextView.setTextColor(getResources().getColor(R.color.white));
                secondVerifyTextView.setText("通过");

                lastVerifyTextView.setTextColor(getResources().getColor(R.color.red));
                lastVerifyTextView.setText("解封失败");

                _resultString = "最终审核━━解封失败";
                break;
            // Every node and line is blue, and all three panels show success in white.
            case 5:
                // 成功解封
                node2View.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_bg_blue));
                node3View.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_bg_blue));
                node4View.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_bg_blue));
                line1.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_line_blue));
                line2.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_line_blue));
                line3.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_line_blue));

                firstVerifyLayout.setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg_verify_success));
                secondVerifyLayout.setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg_verify_success));
                lastVerifyLayout.setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg_verify_success));

                firstVerifyTextView.setTextColor(getResources().getColor(R.color.white));
                firstVerifyTextView.setText("通过");

                secondVerifyTextView.setTextColor(getResources().getColor(R.color.white));
                secondVerifyTextView.setText("通过");

                lastVerifyTextView.setTextColor(getResources().getColor(R.color.white));
                lastVerifyTextView.setText("解封成功");


                // A type of 1 gives "已解封" (unblocked); any other type gives "已解冻" (unfrozen).
                _resultString = _unlockState == 1 ? "已解封" : "已解冻";
                break;
            // Same settings as status 2 with its second code: the first review passed and node 3
            // is the current step.
            case 6:
                // 复审中
                node2View.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_bg_blue));
                node3View.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_bg_blackgray));
                node4View.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_bg_gray));
                line1.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_line_blue));
                line2.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_line_blue));
                line3.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_line_gray));

                firstVerifyLayout.setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg_verify_success));
                secondVerifyLayout.setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg_verifying));
                lastVerifyLayout.setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg_verify_fail));

                firstVerifyTextView.setTextColor(getResources().getColor(R.color.white));
                firstVerifyTextView.setText("通过");

                secondVerifyTextView.setTextColor(getResources().getColor(R.color.text_light_orange));
                secondVerifyTextView.setText("审核中");

                lastVerifyTextView.setText("");

                _resultString = "复审审核中...";
                break;
            // The first review passed, so line1 and node 2 are blue. The second panel shows "not
            // passed" in red, and everything from line2 onward stays gray.
            case 7:
                // 复审未通过
                node2View.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_bg_blue));
                node3View.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_bg_gray));
                node4View.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_bg_gray));
                line1.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_line_blue));
                line2.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_line_gray));
                line3.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_line_gray));

                firstVerifyLayout.setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg_verify_success));
                secondVerifyLayout.setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg_verify_fail));
                lastVerifyLayout.setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg_verify_fail));

                firstVerifyTextView.setTextColor(getResources().getColor(R.color.white));
                firstVerifyTextView.setText("通过");

                secondVerifyTextView.setTextColor(getResources().getColor(R.color.red));
                secondVerifyTextView.setText("未通过");

                lastVerifyTextView.setText("");

                _resultString = "复审━━未通过";
                break;
            // Identical to status 3 in every view and in the result text.
            case 8:
                // 复审通过
                node2View.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_bg_blue));
                node3View.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_bg_blue));
                node4View.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_bg_blackgray));
                line1.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_line_blue));
                line2.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_line_blue));
                line3.setBackgroundDrawable(getResources().getDrawable(R.mipmap.node_line_blue));

                firstVerifyLayout.setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg_verify_success));
                secondVerifyLayout.setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg_verify_success));
                lastVerifyLayout.setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg_verifying));

                firstVerifyTextView.setTextColor(getResources().getColor(R.color.white));
                firstVerifyTextView.setText("通过");

                secondVerifyTextView.setTextColor(getResources().getColor(R.color.white));
                secondVerifyTextView.setText("通过");

                lastVerifyTextView.setTextColor(getResources().getColor(R.color.text_light_orange));
                lastVerifyTextView.setText("审核中");

                _resultString = "最终审核审核中...";
                break;
            default:
                _resultString = "";
                break;

        }

        // Status 5 hides the result panel entirely. Every other status shows it, including an
        // unknown status or an unknown status-2 code, whose result text is empty.
        if (_verifyStatus == 5) {
            applyProgressLayout.setVisibility(View.GONE);
        } else {
            applyProgressLayout.setVisibility(View.VISIBLE);
            applyProgressTextView.setText(_resultString);

            // The detail view is written only when the fail-reason description is non-empty.
            // Otherwise it keeps the layout's text, and the tip is not shown at all, even when the
            // tip is present.
            String _applyTipTextString = recordItem.getStatusTipMessage();
            String _applyDetailTextString = recordItem.getFailReasonDesc();

            if (!TextUtils.isEmpty(_applyDetailTextString)) {

                // Two-line detail: show only the second line
                String[] _array = _applyDetailTextString.split("\n");
                if (_array != null && _array.length == 2) {

                    _applyDetailTextString = _array[1];
                }else _applyDetailTextString = _array[0];


                // The tip's newlines become full-width commas so it stays on one line above the
                // detail. With tip "X\nY" and detail "A\nB", the view shows "X，Y" and then "B".
                if (!TextUtils.isEmpty(_applyTipTextString)) {
                    _applyTipTextString = _applyTipTextString.replace("\n", "，");

                    _applyDetailTextString = _applyTipTextString + "\n" + _applyDetailTextString;
                }
                applyProgressDetailTextView.setText(_applyDetailTextString);
            }
        }
    }

    /**
     * Only the two views registered in onCreate are handled; any other id falls through and does
     * nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.question_view:
                // Opens the help page with an empty title and a URL made by appending the help
                // path to NetConstants.BaseURL, so the page follows whatever base address that
                // constant holds. This screen is not finished, so back returns to it.
                Intent intent = new Intent(mContext, WebviewActivity.class);
                intent.putExtra("title", "");
                intent.putExtra("url", NetConstants.BaseURL + "/api/v1/help/fqa");
                startActivity(intent);
                break;
        }
    }
}
