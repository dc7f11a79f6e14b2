/*
 * Intro pager that ends in login. initData prebuilds every page view, the pager adapter hands
 * those same views to the ViewPager, and the circle indicator follows the pager. The start button
 * opens LoginActivity and closes this screen. The pages are one image followed by one text page
 * for each entry in the guide string array.
 */
package com.zendavia.smartpillow.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendavia.smartpillow.R;
import com.zendavia.smartpillow.util.DensityUtil;
import com.zendavia.smartpillow.view.CircleIndicator;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseActivity {

    private Button btnStart;
    private ViewPager viewPager;
    private CircleIndicator circleIndicator;

    private List<View> viewList;

    @Override
    protected int getActivityLayout() {
        return R.layout.activity_guide;
    }

    @Override
    protected void initData() {
        String[] guides= getResources().getStringArray(R.array.guide);
        // Worked example: if dip2px returns 30, the image gets 75 px side padding. Text pages then
        // get 180 px bottom padding and 15 px extra line spacing, because padding / 2 is integer
        // division.
        int padding=DensityUtil.dip2px(mActivity, 15);

        viewList=new ArrayList<>();
        // 第一页为图片，其余每页显示一条引导文字
        for (int i = 0; i < guides.length+1; i++) {
            // The loop runs guides.length+1 times; for example, 3 strings give 4 pages, page i>0
            // showing guides[i-1], and an empty array gives only the image page.
            if(i==0){
                ImageView iv = new ImageView(mActivity);
                iv.setImageResource(R.drawable.ic_f);
                // The multiply by 2.5F happens before the int cast, so fractional pixels are
                // truncated.
                iv.setPadding((int) (padding*2.5F), 0, (int) (padding*2.5F), 0);
                viewList.add(iv);
            }else{
                TextView view=new TextView(mActivity);
                view.setTextColor(Color.WHITE);
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f);
                view.getPaint().setFakeBoldText(true);
                view.setGravity(Gravity.CENTER);
                view.setTypeface(Typeface.MONOSPACE);
                view.setPadding(padding, 0, padding, padding * 6);
                view.setLineSpacing(padding / 2, 1f);

                view.setText(guides[i-1]);

                viewList.add(view);
            }
        }
    }

    @Override
    protected void findView() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        circleIndicator = (CircleIndicator) findViewById(R.id.indicator);
        btnStart = (Button) findViewById(R.id.btn_start);
    }

    @Override
    protected void initListener() {
        btnStart.setOnClickListener(this);
    }

    @Override
    protected void initUI() {
        // viewList is ready here because initData runs before initUI in the base onCreate.
        viewPager.setAdapter(pagerAdapter);
        circleIndicator.setViewPager(viewPager);
    }

    private PagerAdapter pagerAdapter = new PagerAdapter() {

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Pages are keyed by the view itself, matching what instantiateItem returns.
            return view == o;
        }

        @Override
        public int getCount() {
            return viewList.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            // Views are never recreated; detaching the page here lets a later instantiateItem add
            // the same view again without it already having a parent.
            container.removeView(viewList.get(position));
        }

        @Override
        public int getItemPosition(Object object) {
            // The default answer keeps each page in place, which suits a list that never changes
            // after initData.
            return super.getItemPosition(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = viewList.get(position);
            container.addView(view);
            return viewList.get(position);
        }

    };

    @Override
    public void onClick(View v) {
        // super keeps the title-bar back icon working if the layout has one.
        super.onClick(v);
        if (v == btnStart) {

            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            // Finishing removes the guide from the back stack, so pressing back from login does
            // not return here.
            finish();
        }
    }
}
