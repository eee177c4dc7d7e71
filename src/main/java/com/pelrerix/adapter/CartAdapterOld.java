/*
 * Renders a mixed-row cart list in which each CellData row is routed by its stored cell type to
 * one of eight layouts: test line, applied-coupon banner, coupon deduction, beneficiary, hard-copy
 * toggle, referral toggle, referral discount, and a price row used for totals and every unmapped
 * type. getView asks getItemViewType for the layout, inflates it for a new view, caches the
 * looked-up child views in a holder stored as the view's tag, then binds the row's name,
 * placeholder and optional TestData. Delete and edit buttons record their row position at bind
 * time. The private click handlers look that position up in the current list and pass the view
 * plus the matching data to BookingCallback. setListData swaps the list and the edit and prepaid
 * flags that later binds and clicks read.
 */
package com.pelrerix.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.TextViewCompat;

import com.pelrerix.R;
import com.pelrerix.callback.BookingCallback;
import com.pelrerix.component.KAButton;
import com.pelrerix.component.KAImageButton;
import com.pelrerix.model.CellData;
import com.pelrerix.model.TestData;

import java.util.List;

/**
 * getItem and getCount are overridden to read listItems rather than the list handed to the
 * superclass, so the rows shown follow whichever list setListData last installed.
 */
public class CartAdapterOld extends ArrayAdapter<CellData> {

    /**
     * Tag placed on the coupon edit button when its cell is inflated; it is separate from the row
     * view's tag, which holds the ApplyCouponHolder.
     */
    private static final int VIEW_COUPON_BUTTON_ID = 2;

    /**
     * Cell types are stored in CellData as ints and compared against ordinal(), so the declaration
     * order here fixes what each stored number means; inserting or reordering constants changes
     * which layout existing rows get. TOTAL, GRAND_TOTAL, SUB_TOTAL and HARD_COPY have no layout
     * of their own and fall through to the price row.
     */
    public enum CellType {
        TEST,
        TOTAL,
        GRAND_TOTAL,
        SUB_TOTAL,
        BENEFICIARY,
        HARD_COPY,
        HAR_COPY_LAYOUT,
        COUPON,
        REFRED_LAY,
        REFERRED_DISCOUNT_CELL,
        COUPON_LAYOUT,
    }

    /**
     * Holder for the test-line layout; unlike the other holders, the instance stored in the tag is
     * reused directly on recycled views.
     */
    private static class ViewHolder {
        TextView text;
        TextView value;
        TextView desc;
        KAImageButton btnDelete;
        View topSeperator;
        RelativeLayout descParentView;
        ImageView imgIndicator;
        RelativeLayout viewParentText;
    }

    /**
     * Holder for the price-row layout used by view type 0, which covers totals, null rows and
     * unmapped types.
     */
    private static class AccountViewHolder {
        TextView text;
        TextView value;
        View topSeperator;
        RelativeLayout viewBg;
    }

    /**
     * Holder for the coupon banner; the edit button's listener is attached only once, when the
     * view is inflated.
     */
    private static class ApplyCouponHolder {
        TextView txtName;
        TextView txtCode;
        TextView txtDesc;
        TextView txtCondition;
        ImageView imgIndicator;
        ImageView imgApplied;
        KAButton btnEdit;
    }

    private static class HCLayoutHolder {
        ImageView imgSelection;
        TextView txtName;
        TextView txtDesc;
    }

    /**
     * Same shape as HCLayoutHolder; the referral toggle layout is looked up with the hard-copy
     * view ids.
     */
    private static class ReferDiscountHolder {
        ImageView imgSelection;
        TextView txtName;
        TextView txtDesc;
    }

    /**
     * Holder for coupon deduction rows; the delete listener is reassigned on each bind rather than
     * at inflation.
     */
    private static class CouponDeleteHolder {
        TextView txtName;
        TextView txtValue;
        KAImageButton btnDelete;
        RelativeLayout viewParent;
    }

    private static class BeneficiaryHolder {
        TextView txtName;
        TextView txtDesc;
        KAImageButton btnEdit;
    }

    /**
     * The referral discount layout is looked up with the beneficiary view ids.
     */
    private static class ReferralHolder {
        TextView txtName;
        TextView txtDesc;
    }

    /**
     * Rows currently shown. The click handlers read this list at click time, so a button's stored
     * row index refers to whatever list is installed when it is pressed.
     */
    private List<CellData> listItems;
    private BookingCallback callback;
    private Activity context;
    /**
     * When true, test rows show their delete button and the name area has no left padding; when
     * false, the button is hidden and the name is indented by the horizontal margin.
     */
    private boolean isEdit;
    /**
     * Controls whether the prepaid condition line appears under an applied coupon.
     */
    private boolean isPrepaidOnly;

    public CartAdapterOld(Activity context, List<CellData> listItem,
                          BookingCallback callback, boolean isEdit, boolean isPrepaidOnly) {
        // getView is overridden and inflates a separate layout for each view type.
        super(context, R.layout.single_text_cell, listItem);
        this.context = context;
        this.listItems = listItem;
        this.callback = callback;
        this.isEdit = isEdit;
        this.isPrepaidOnly = isPrepaidOnly;
    }

    @Override public CellData getItem(int position) {
        return listItems.get(position);
    }

    @Override public int getCount() {
        return listItems.size();
    }

    /**
     * Must cover every value getItemViewType returns (0 through 7) so ListView keeps a separate
     * recycle pool per layout. A recycled view is only handed back for the same type, which is
     * what makes the holder casts in getView hold.
     */
    @Override public int getViewTypeCount() {
        return 8;
    }

    /**
     * Rows carrying data are clickable only when that data, cast to TestData, is a package.
     * Without data, only the hard-copy toggle, referral toggle and coupon banner respond to
     * clicks, and every other row is disabled.
     */
    @Override public boolean isEnabled(int position) {
        CellData cellData = listItems.get(position);
        if (cellData.getData() != null) {
            return ((TestData) listItems.get(position).getData()).isPackage();

        } else if ((cellData.getCellType() == CellType.HAR_COPY_LAYOUT.ordinal())
                || (cellData.getCellType() == CellType.REFRED_LAY.ordinal()
                || (cellData.getCellType() == CellType.COUPON_LAYOUT.ordinal()))) {
            return true;
        }

        return false;
    }

    /**
     * Maps the stored cell type to a layout index: 1 hard-copy toggle, 2 coupon banner, 3 test
     * line, 4 coupon deduction, 5 beneficiary, 6 referral toggle, 7 referral discount. A null row
     * and any other type, such as TOTAL or HARD_COPY, get 0, the price row. For example, a row
     * with cell type 10 (COUPON_LAYOUT's ordinal) gets view type 2.
     */
    @Override public int getItemViewType(int position) {
        CellData cellData = getItem(position);
        if (cellData == null) {
            return 0;
        } else if (cellData.getCellType() == CellType.HAR_COPY_LAYOUT.ordinal()) {
            return 1;
        } else if (cellData.getCellType() == CellType.COUPON_LAYOUT.ordinal()) {
            return 2;
        } else if (cellData.getCellType() == CellType.TEST.ordinal()) {
            return 3;
        } else if (cellData.getCellType() == CellType.COUPON.ordinal()) {
            return 4;
        } else if (cellData.getCellType() == CellType.BENEFICIARY.ordinal()) {
            return 5;
        } else if (cellData.getCellType() == CellType.REFRED_LAY.ordinal()) {
            return 6;
        } else if (cellData.getCellType() == CellType.REFERRED_DISCOUNT_CELL.ordinal()) {
            return 7;
        }
        return 0;
    }

    @Override public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;

        // A null row is sent to view type 0 by getItemViewType, where configureAccountCell returns
        // without binding it.
        final CellData cellData = getItem(position);
        int viewType = getItemViewType(position);

        // Hard-copy toggle: the title is a fixed string, and the description formats the row name
        // into the hard-copy price text.
        if (viewType == 1) {
            final HCLayoutHolder hcLayoutHolder = new HCLayoutHolder();
            if (view == null) {
                view = LayoutInflater.from(this.context)
                        .inflate(R.layout.hard_copy, parent, false);
                hcLayoutHolder.imgSelection = (ImageView) view.findViewById(R.id.hardcopy_img_selection);
                hcLayoutHolder.txtName = (TextView) view.findViewById(R.id.hardcopy_txt_name);
                hcLayoutHolder.txtDesc = (TextView) view.findViewById(R.id.hardcopy_txt_desc);
                view.setTag(hcLayoutHolder);
            } else {
                // A fresh holder is built on each bind; on reuse its fields are copied from the
                // holder in the tag, so it points at the same child views.
                hcLayoutHolder.txtName = ((HCLayoutHolder) view.getTag()).txtName;
                hcLayoutHolder.txtDesc = ((HCLayoutHolder) view.getTag()).txtDesc;
                hcLayoutHolder.imgSelection = ((HCLayoutHolder) view.getTag()).imgSelection;
            }
            hcLayoutHolder.txtName.setText(context.getResources().getString(R.string.include_hard_copy));
            if (cellData == null) return view;
            hcLayoutHolder.txtDesc.setText(String.format(context.getResources().getString(R.string.hardcopy_price), cellData.getName()));
            Drawable drawable = null;
            // A placeholder of "1", compared ignoring case, shows the checked box; any other value
            // shows the unchecked one.
            if (cellData.getPlaceholder().equalsIgnoreCase("1")) {
                drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.check_box, null);
            } else {
                drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.un_check_box, null);
            }
            hcLayoutHolder.imgSelection.setImageDrawable(drawable);
            return view;
        } else if (viewType == 2) {
            final ApplyCouponHolder applyCouponHolder = new ApplyCouponHolder();
            if (view == null) {
                view = LayoutInflater.from(this.context)
                        .inflate(R.layout.apply_coupon_cell, parent, false);
                applyCouponHolder.txtName = (TextView) view.findViewById(R.id.apply_coupon_txt_name);
                applyCouponHolder.txtCode = (TextView) view.findViewById(R.id.apply_coupon_txt_coupon_code);
                applyCouponHolder.txtDesc = (TextView) view.findViewById(R.id.apply_coupon_txt_coupon_desc);
                applyCouponHolder.txtCondition = (TextView) view.findViewById(R.id.apply_coupon_txt_prepaid_cond);
                applyCouponHolder.imgIndicator = (ImageView) view.findViewById(R.id.apply_coupon_img_indicator);
                applyCouponHolder.imgApplied = (ImageView) view.findViewById(R.id.apply_coupon_img_applied);
                applyCouponHolder.btnEdit = (KAButton) view.findViewById(R.id.apply_coupon_btn_edit);
                // The listener is attached once per inflated view; the position it acts on comes
                // from setCellIndex at the end of each bind.
                applyCouponHolder.btnEdit.setOnClickListener(v -> onCouponEditClick(v));
                applyCouponHolder.btnEdit.setTag(VIEW_COUPON_BUTTON_ID);
                view.setTag(applyCouponHolder);
            } else {
                ApplyCouponHolder tag = (ApplyCouponHolder) view.getTag();
                applyCouponHolder.txtName = tag.txtName;
                applyCouponHolder.txtCode = tag.txtCode;
                applyCouponHolder.txtDesc = tag.txtDesc;
                applyCouponHolder.txtCondition = tag.txtCondition;
                applyCouponHolder.imgIndicator = tag.imgIndicator;
                applyCouponHolder.imgApplied = tag.imgApplied;
                applyCouponHolder.btnEdit = tag.btnEdit;
            }

            // Every visibility is set on both paths because the view may be recycled from a row
            // that was in the other state.
            if (cellData == null || cellData.getPlaceholder().isEmpty()) {
                applyCouponHolder.txtDesc.setVisibility(View.GONE);
                applyCouponHolder.txtCode.setVisibility(View.GONE);
                applyCouponHolder.btnEdit.setVisibility(View.GONE);
                applyCouponHolder.imgIndicator.setVisibility(View.VISIBLE);
                applyCouponHolder.imgApplied.setVisibility(View.GONE);
                applyCouponHolder.txtCondition.setVisibility(View.GONE);
                applyCouponHolder.txtName.setText(context.getResources().getString(R.string.coupon_apply));

            } else {
                applyCouponHolder.txtDesc.setVisibility(View.VISIBLE);
                applyCouponHolder.txtCode.setVisibility(View.VISIBLE);
                applyCouponHolder.btnEdit.setVisibility(View.VISIBLE);
                applyCouponHolder.imgIndicator.setVisibility(View.GONE);
                applyCouponHolder.imgApplied.setVisibility(View.VISIBLE);
                applyCouponHolder.txtCondition.setVisibility(View.GONE);
                applyCouponHolder.txtName.setText(context.getResources().getString(R.string.coupon_applied));
                applyCouponHolder.txtCode.setText(cellData.getPlaceholder());

                String totalDiscount = cellData.getName();
                final String descBeforeSubst = String.format(context.getResources().getString(R.string.coupon_discount_desc), totalDiscount);

                // The green span starts at the first rupee sign in the formatted text and runs
                // totalDiscount.length() + 2 characters, covering the sign, one following
                // character and the amount. For example, amount "150" with the sign at index 12
                // colours indices 12 to 16. This relies on the formatted description containing
                // the sign, with at least that many characters after it.
                int colorIndex = descBeforeSubst.indexOf("\u20B9");
                Spannable spannable = new SpannableString(descBeforeSubst);
                spannable.setSpan(
                        new ForegroundColorSpan(ResourcesCompat.getColor(context.getResources(), R.color.color_green, null)),
                        colorIndex,
                        colorIndex + totalDiscount.length() + 2,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );

                applyCouponHolder.txtDesc.setText(spannable);
                // The condition line was hidden just above, so it appears only for prepaid-only
                // carts that have a coupon applied.
                if (isPrepaidOnly) applyCouponHolder.txtCondition.setVisibility(View.VISIBLE);
            }
            // Set on every bind, in both states, so onCouponEditClick reads this row's position.
            applyCouponHolder.btnEdit.setCellIndex(position);
            return view;
        } else if (viewType == 3) {
            if (view == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(this.context)
                        .inflate(R.layout.cell_type_7, parent, false);
                holder.text = (TextView) view.findViewById(R.id.cell_type_7_txt_Name);
                holder.value = (TextView) view.findViewById(R.id.cell_type_7_txt_value);
                holder.desc = (TextView) view.findViewById(R.id.cell_type_7_txt_desc);
                holder.btnDelete = (KAImageButton) view.findViewById(R.id.cell_type_7_btn_delete);
                holder.topSeperator = (View) view.findViewById(R.id.cell_type_7_top_seperator);
                holder.descParentView = (RelativeLayout) view.findViewById(R.id.cell_type_7_view_desc);
                holder.imgIndicator = (ImageView) view.findViewById(R.id.cell_type_7_img_indicator);
                holder.viewParentText = ((RelativeLayout) view.findViewById(R.id.cell_type_view_parent_text));
                holder.btnDelete.setOnClickListener(v -> onTestDeleteClick(v));
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            configureCell(holder, position);
            return view;
        } else if (viewType == 4) {
            final CouponDeleteHolder couponDeleteHolder = new CouponDeleteHolder();
            if (view == null) {
                view = LayoutInflater.from(this.context)
                        .inflate(R.layout.coupon_delete_cell, parent, false);
                couponDeleteHolder.txtName = (TextView) view.findViewById(R.id.coupon_delete_txt_name);
                couponDeleteHolder.txtValue = (TextView) view.findViewById(R.id.coupon_delete_txt_value);
                couponDeleteHolder.btnDelete = (KAImageButton) view.findViewById(R.id.coupon_delete_btn_delete);
                couponDeleteHolder.viewParent = (RelativeLayout) view.findViewById(R.id.coupon_delete_parent);
                // Padding is applied only when the view is inflated; recycled rows keep what they
                // already have.
                int margin = (int) context.getResources().getDimension(R.dimen.standard_margin);
                int verticalMargin = (int) context.getResources().getDimension(R.dimen.activity_vertical_margin);

                couponDeleteHolder.viewParent.setPadding(verticalMargin, 0, verticalMargin, margin);
                view.setTag(couponDeleteHolder);
            } else {
                couponDeleteHolder.txtName = ((CouponDeleteHolder) view.getTag()).txtName;
                couponDeleteHolder.txtValue = ((CouponDeleteHolder) view.getTag()).txtValue;
                couponDeleteHolder.btnDelete = ((CouponDeleteHolder) view.getTag()).btnDelete;
                couponDeleteHolder.viewParent = ((CouponDeleteHolder) view.getTag()).viewParent;
            }
            // The row index is stored before the null return, so the button is pointed at this
            // position even for a null row.
            couponDeleteHolder.btnDelete.setRowIndex(position);
            if (cellData == null) return view;

            final String descBeforeSubst = String.format(context.getResources().getString(R.string.coupon), cellData.getName());

            // Colours only the text between the first "(" and the first ")", excluding both
            // brackets. For "Coupon (AB10) off", the brackets sit at 7 and 12, so indices 8 to 11
            // ("AB10") turn green. This relies on the formatted coupon string containing both
            // brackets in that order.
            int startIndex = descBeforeSubst.indexOf("(");
            int endIndex = descBeforeSubst.indexOf(")");
            Spannable spannable = new SpannableString(descBeforeSubst);
            spannable.setSpan(
                    new ForegroundColorSpan(ResourcesCompat.getColor(context.getResources(), R.color.color_green, null)),
                    startIndex + 1,
                    endIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            couponDeleteHolder.txtName.setText(spannable);

            // Shown as a deduction: the placeholder is placed in the price format and prefixed
            // with "- ".
            String discountVal = "- " + String.format(context.getResources().getString(R.string.price), cellData.getPlaceholder());
            couponDeleteHolder.txtValue.setText(discountVal);
            // Unlike the other buttons, this listener is set on every bind, and only after the
            // null return.
            couponDeleteHolder.btnDelete.setOnClickListener(v -> onCouponDeleteClick(v));

            return view;
        } else if (viewType == 5) {
            final BeneficiaryHolder beneficiaryHolder = new BeneficiaryHolder();
            if (view == null) {
                view = LayoutInflater.from(this.context)
                        .inflate(R.layout.beneficiary_edit_cell, parent, false);
                beneficiaryHolder.txtName = (TextView) view.findViewById(R.id.beneficiary_txt_name);
                beneficiaryHolder.txtDesc = (TextView) view.findViewById(R.id.beneficiary_txt_desc);
                beneficiaryHolder.btnEdit = (KAImageButton) view.findViewById(R.id.beneficiary_btn_edit);
                beneficiaryHolder.btnEdit.setOnClickListener(v -> onBeneficiaryEditClick(v));
                view.setTag(beneficiaryHolder);
            } else {
                beneficiaryHolder.txtName = ((BeneficiaryHolder) view.getTag()).txtName;
                beneficiaryHolder.txtDesc = ((BeneficiaryHolder) view.getTag()).txtDesc;
                beneficiaryHolder.btnEdit = ((BeneficiaryHolder) view.getTag()).btnEdit;
            }
            beneficiaryHolder.btnEdit.setRowIndex(position);
            if (cellData != null) {
                beneficiaryHolder.txtDesc.setText(cellData.getPlaceholder());
            }

            // Appearance is applied before the colour so that a text colour in the style cannot
            // override the light gray.
            TextViewCompat.setTextAppearance(beneficiaryHolder.txtName, R.style.TextStyleSmall);
            TextViewCompat.setTextAppearance(beneficiaryHolder.txtDesc, R.style.TextStyleSmall);

            beneficiaryHolder.txtName.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.color_light_gray, null));
            beneficiaryHolder.txtDesc.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.color_light_gray, null));
            return view;
        } else if (viewType == 6) {
            final ReferDiscountHolder referDiscountHolder = new ReferDiscountHolder();
            if (view == null) {
                view = LayoutInflater.from(this.context)
                        .inflate(R.layout.refered_copy, parent, false);
                referDiscountHolder.imgSelection = (ImageView) view.findViewById(R.id.hardcopy_img_selection);
                referDiscountHolder.txtName = (TextView) view.findViewById(R.id.hardcopy_txt_name);
                referDiscountHolder.txtDesc = (TextView) view.findViewById(R.id.hardcopy_txt_desc);
                view.setTag(referDiscountHolder);
            } else {
                referDiscountHolder.txtName = ((ReferDiscountHolder) view.getTag()).txtName;
                referDiscountHolder.txtDesc = ((ReferDiscountHolder) view.getTag()).txtDesc;
                referDiscountHolder.imgSelection = ((ReferDiscountHolder) view.getTag()).imgSelection;
            }

            referDiscountHolder.txtName.setText(context.getResources().getString(R.string.referral_discount));
            if (cellData == null)
                return view;

            referDiscountHolder.txtDesc.setText(String.format(context.getResources().getString(R.string.refered_discount_price), cellData.getName()));
            Drawable drawable = null;
            if (cellData.getPlaceholder().equalsIgnoreCase("1")) {
                drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.check_box, null);
            } else {
                drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.un_check_box, null);
            }
            referDiscountHolder.imgSelection.setImageDrawable(drawable);

            return view;
        } else if (viewType == 7) {
            final ReferralHolder referralHolder = new ReferralHolder();
            if (view == null) {
                view = LayoutInflater.from(this.context)
                        .inflate(R.layout.referral_discount_cell, parent, false);
                referralHolder.txtName = (TextView) view.findViewById(R.id.beneficiary_txt_name);
                referralHolder.txtDesc = (TextView) view.findViewById(R.id.beneficiary_txt_desc);
                view.setTag(referralHolder);
            } else {
                referralHolder.txtName = ((ReferralHolder) view.getTag()).txtName;
                referralHolder.txtDesc = ((ReferralHolder) view.getTag()).txtDesc;
            }
            if (cellData != null) {
                referralHolder.txtDesc.setText(cellData.getPlaceholder());
            }

            TextViewCompat.setTextAppearance(referralHolder.txtName, R.style.TextStyleSmall);
            TextViewCompat.setTextAppearance(referralHolder.txtDesc, R.style.TextStyleSmall);

            referralHolder.txtName.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.color_light_gray, null));
            referralHolder.txtDesc.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.color_light_gray, null));
            return view;
        } else {
            AccountViewHolder accountHolder;
            if (view == null) {
                accountHolder = new AccountViewHolder();
                view = LayoutInflater.from(this.context)
                        .inflate(R.layout.cell_type_8, parent, false);
                accountHolder.topSeperator = (View) view.findViewById(R.id.cell_type_8_top_seperator);
                accountHolder.text = (TextView) view.findViewById(R.id.cell_type_8_text);
                accountHolder.value = (TextView) view.findViewById(R.id.cell_type_8_value);
                accountHolder.viewBg = (RelativeLayout) view.findViewById(R.id.cell_type_8_view_bg);
                view.setTag(accountHolder);
            } else {
                accountHolder = (AccountViewHolder) view.getTag();
            }
            configureAccountCell(accountHolder, position);
            return view;
        }
    }

    /**
     * Formats the placeholder as a price and styles the row by cell type. SUB_TOTAL and TOTAL get
     * the header style in light gray, vertical padding and a top separator. GRAND_TOTAL gets the
     * same layout with a gray name and yellow value. Every other type gets the small style with
     * bottom padding only. Null rows return before any binding and keep what the recycled view
     * last showed.
     */
    private void configureAccountCell(AccountViewHolder holder, int position) {
        CellData cellData = getItem(position);
        if (cellData == null) return;

        holder.text.setText(cellData.getName());
        // Hidden first and shown again only for the total types, since a recycled view may still
        // carry it from an earlier row.
        holder.topSeperator.setVisibility(View.GONE);

        holder.value.setText(String.format(this.context.getResources().getString(R.string.price), cellData.getPlaceholder()));

        if ((cellData.getCellType() == CellType.SUB_TOTAL.ordinal()) || (cellData.getCellType() == CellType.TOTAL.ordinal())) {
            holder.topSeperator.setVisibility(View.VISIBLE);


            TextViewCompat.setTextAppearance(holder.text, R.style.TextStyleHeader);
            TextViewCompat.setTextAppearance(holder.value, R.style.TextStyleHeader);

            holder.text.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.color_light_gray, null));
            holder.value.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.color_light_gray, null));

            int vertMar = (int) context.getResources().getDimension(R.dimen.activity_vertical_margin);
            holder.viewBg.setPadding(0, vertMar, 0, vertMar);

        } else if (cellData.getCellType() == CellType.GRAND_TOTAL.ordinal()) {
            holder.topSeperator.setVisibility(View.VISIBLE);

            TextViewCompat.setTextAppearance(holder.text, R.style.TextStyleHeader);
            TextViewCompat.setTextAppearance(holder.value, R.style.TextStyleHeader);

            holder.text.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.color_gray, null));
            holder.value.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.color_yellow, null));

            int vertMar = (int) context.getResources().getDimension(R.dimen.activity_vertical_margin);
            holder.viewBg.setPadding(0, vertMar, 0, vertMar);
        } else {
            int standMar = (int) context.getResources().getDimension(R.dimen.standard_margin);
            holder.viewBg.setPadding(0, 0, 0, standMar);

            TextViewCompat.setTextAppearance(holder.text, R.style.TextStyleSmall);
            TextViewCompat.setTextAppearance(holder.value, R.style.TextStyleSmall);

            holder.text.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.color_light_gray, null));
            holder.value.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.color_light_gray, null));
        }
    }

    /**
     * Resets the description, delete button and separator, then binds either the row's TestData
     * (object name, price, package parameter count) or, without data, the row name and placeholder
     * price. The separator is left hidden on both paths.
     */
    private void configureCell(ViewHolder holder, int position) {
        holder.descParentView.setVisibility(View.GONE);
        holder.btnDelete.setVisibility(View.GONE);
        holder.topSeperator.setVisibility(View.GONE);
        holder.btnDelete.setRowIndex(position);
        final CellData cellData = listItems.get(position);

        holder.text.setText(cellData.getName());
        // These defaults are overwritten below when the row carries TestData.
        holder.value.setText(String.format(this.context.getResources().getString(R.string.price), cellData.getPlaceholder()));
        if (cellData.getData() != null) {
            TestData testData = (TestData) cellData.getData();
            holder.text.setText(testData.getObjectName());
            // getPrice() is turned into text with String.valueOf before being placed in the price
            // format.
            holder.value.setText(String.format(this.context.getResources().getString(R.string.price), String.valueOf(testData.getPrice())));
            // Shown here but decided again by isEdit below, so for data rows only isEdit controls
            // the button.
            holder.btnDelete.setVisibility(View.VISIBLE);

            // Package tests show how many parameters they include; for other tests the description
            // stays hidden from the reset above.
            if (testData.isPackage()) {
                holder.descParentView.setVisibility(View.VISIBLE);
                holder.desc.setText(String.format(this.context.getResources().getString(R.string.includes), String.valueOf(testData.getPackageParamCount())));
            }

            if (isEdit) {
                holder.btnDelete.setVisibility(View.VISIBLE);
                holder.viewParentText.setPadding(0, 0, 0, 0);
            } else {
                holder.btnDelete.setVisibility(View.GONE);
                int margin = (int) context.getResources().getDimension(R.dimen.activity_horizontal_margin);
                holder.viewParentText.setPadding(margin, 0, 0, 0);
            }

        } else {
            // Rows without TestData show the delete button regardless of isEdit; its click
            // forwards the row's getData(), which is null here.
            holder.btnDelete.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces the rows and flags used by later getView calls and click handlers. It does not
     * notify the list itself, so visible rows change only on the next notifyDataSetChanged or
     * rebind.
     */
    public void setListData(List<CellData> listData, boolean isEdit, boolean isPrepaidOnly) {
        this.listItems = listData;
        this.isEdit = isEdit;
        this.isPrepaidOnly = isPrepaidOnly;
    }

    /**
     * Passes the test data of the clicked row to the callback.
     */
    private void onTestDeleteClick(View v) {
        KAImageButton button = (KAImageButton) v;
        // The row index set at the last bind is looked up in the current list, so that list must
        // still have an entry at that index.
        CellData cellData = listItems.get(button.getRowIndex());
        TestData testData = (TestData) cellData.getData();
        // The callback receives the TestData itself rather than the CellData, unlike the other
        // handlers.
        callback.onItemClick(v, testData);
    }

    /**
     * Passes the clicked coupon row to the callback.
     */
    private void onCouponDeleteClick(View v) {
        KAImageButton button = (KAImageButton) v;
        CellData cellData = listItems.get(button.getRowIndex());
        callback.onItemClick(v, cellData);
    }

    /**
     * Passes the clicked beneficiary row to the callback.
     */
    private void onBeneficiaryEditClick(View v) {
        KAImageButton button = (KAImageButton) v;
        CellData cellData = listItems.get(button.getRowIndex());
        callback.onItemClick(v, cellData);
    }

    /**
     * Passes the cell of the clicked coupon edit button to the callback.
     */
    private void onCouponEditClick(View v) {
        KAButton button = (KAButton) v;
        // Uses the cell index set by getView, which is stored apart from the button's view tag.
        CellData cellData = listItems.get(button.getCellIndex());
        callback.onItemClick(v, cellData);
    }
}
