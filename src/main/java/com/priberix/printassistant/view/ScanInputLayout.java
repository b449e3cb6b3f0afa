/*
 * A vertical input panel that inflates scan_input_layout into itself, with a scan icon, a text
 * field, a confirm button and left and right buttons. The constructor reads layoutMode (4 when
 * unset), button texts and colours, and then has to bind views, attach listeners and apply the
 * mode, in that order. layoutMode decides which controls show. onClick routes taps to ScanCallBack
 * or InputCallBack and passes addType, which the left and right buttons set to 1 or 2 in modes 2
 * and 6.
 */
package com.priberix.printassistant.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.priberix.printassistant.R;
import com.priberix.printassistant.util.ClickUtil;
import com.priberix.printassistant.util.Logger;
import com.priberix.printassistant.util.StringUtils;
import com.priberix.printassistant.util.ViewUtils;
import com.material.widget.PaperButton;

public class ScanInputLayout extends LinearLayout implements View.OnClickListener {
  private TypedArray attributes;
  /**
   * The initializer value is always replaced in the constructor by the attribute, which defaults
   * to 4.
   */
  int layoutMode = 1;// 1为扫描,2为批量输入添加，3为批量添加输入，4为库存校验,
  // 5库存校验输入,6,采购输入,7采购输入,
  private ScanCallBack scanCallBack;
  private InputCallBack inputCallBack;
  private Context context;
  private String leftBtnText, rightBtnText;
  private int leftBtnColor, rightBtnColor;

  private LinearLayout contentLayout;
  private ImageView zxingScanImage;
  private LinearLayout bottomLayout;
  /**
   * 左侧按钮
   */
  private PaperButton leftButton;

  /**
   * 右侧按钮
   */
  private PaperButton rightButton;
  private PaperButton confirmButton;
  private EditText inputEdit;
  /**
   * 按钮添加类型
   */
  int addType = 0;

  public ScanInputLayout(Context context) {
    this(context, null);
  }

  public ScanInputLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ScanInputLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    attributes = context.obtainStyledAttributes(attrs, R.styleable.scan_input);
    this.layoutMode = attributes.getInt(R.styleable.scan_input_layoutMode, 4);
    this.leftBtnText = attributes.getString(R.styleable.scan_input_leftBtnText);
    this.rightBtnText = attributes.getString(R.styleable.scan_input_rightBtnText);
    // -1 means no colour attribute was given; since -1 as ARGB is opaque white, that colour cannot
    // be applied through this attribute.
    this.leftBtnColor = attributes.getColor(R.styleable.scan_input_leftBtnColor, -1);
    this.rightBtnColor = attributes.getColor(R.styleable.scan_input_rightBtnColor, -1);
    attributes.recycle();
    // initViews must run first, because bindClickListeners and updateButtons use the view fields
    // it fills.
    initViews(context);
    bindClickListeners();
    updateButtons();
  }

  public void setInputCallBack(InputCallBack inputCallBack) {
    this.inputCallBack = inputCallBack;
  }

  public void setScanCallBack(ScanCallBack scanCallBack) {
    this.scanCallBack = scanCallBack;
  }

  private void initViews(Context context) {
    this.setOrientation(LinearLayout.VERTICAL);
    this.context = context;
    // View.inflate with this as root returns this, so contentLayout is the panel itself.
    contentLayout = (LinearLayout) View.inflate(context, R.layout.scan_input_layout, this);
    zxingScanImage = (ImageView) ViewUtils.findView(contentLayout, R.id.iv_zxing_scan);
    confirmButton = (PaperButton) ViewUtils.findView(contentLayout, R.id.bc_confirm);
    inputEdit = (EditText) ViewUtils.findView(contentLayout, R.id.bc_intputcode);
    leftButton = (PaperButton) ViewUtils.findView(contentLayout, R.id.bc_leftbtn);
    rightButton = (PaperButton) ViewUtils.findView(contentLayout, R.id.bc_rightbtn);
    bottomLayout = (LinearLayout) ViewUtils.findView(contentLayout, R.id.choose_detail_bottom);
  }

  private void bindClickListeners() {
    zxingScanImage.setOnClickListener(this);
    inputEdit.setOnClickListener(this);
    confirmButton.setOnClickListener(this);
    rightButton.setOnClickListener(this);
    leftButton.setOnClickListener(this);
  }

  private void updateButtons() {
    // Modes 2, 3, 6 and 7 hide the bottom button row; mode 4 shows both buttons and the scan icon;
    // mode 5 and any unknown mode such as 1 hide the right button and label the left one with
    // batch_detail_commit.
    switch (layoutMode) {
      case 2:// 批量输入添加
      case 3:
        if (bottomLayout.getVisibility() == View.VISIBLE) {
          bottomLayout.setVisibility(View.GONE);
        }
        break;
      case 4: // 库存校验拆零和批量一起输入添加
        rightButton.setVisibility(View.VISIBLE);
        leftButton.setVisibility(View.VISIBLE);
        zxingScanImage.setVisibility(View.VISIBLE);
        break;
      case 5:// 库存校验批量输入 提交  ,采用第一个按钮
        rightButton.setVisibility(View.GONE);
        leftButton.setText(context.getResources().getString(R.string.batch_detail_commit));
        zxingScanImage.setVisibility(View.VISIBLE);
        break;
      case 6:
      case 7:
        if (bottomLayout.getVisibility() == View.VISIBLE) {
          bottomLayout.setVisibility(View.GONE);
        }
        zxingScanImage.setVisibility(View.VISIBLE);
        break;
      default:
        rightButton.setVisibility(View.GONE);
        leftButton.setText(context.getResources().getString(R.string.batch_detail_commit));
        break;
    }
    // Applied after the switch, so XML texts and colours override the mode's defaults, including
    // the commit label from modes 5 and 1.
    if (!StringUtils.isEmpty(leftBtnText)) {
      leftButton.setText(leftBtnText);
    }
    if (!StringUtils.isEmpty(rightBtnText)) {
      rightButton.setText(rightBtnText);
    }
    if (leftBtnColor != -1) {
      leftButton.setColor(leftBtnColor);
    }
    if (rightBtnColor != -1) {
      rightButton.setColor(rightBtnColor);
    }
  }

  public EditText getInputEdit() {
    return inputEdit;
  }

  public PaperButton getLeftBtn() {
    return leftButton;
  }

  public ImageView getZxingImg() {
    return zxingScanImage;
  }

  public PaperButton getRightBtn() {
    return rightButton;
  }

  public PaperButton getPbConfirm() {
    return confirmButton;
  }

  public int getAddType() {
    return addType;
  }

  public void setLeftBtnText(String leftBtnTxt) {
    if (!StringUtils.isEmpty(leftBtnTxt)) {
      leftButton.setText(leftBtnTxt);
    }
  }

  public void setRightBtnText(String rightBtnTxt) {
    if (!StringUtils.isEmpty(rightBtnTxt)) {
      rightButton.setText(rightBtnTxt);
    }
  }

  /**
   * Empty or null hints are ignored, unlike setEditInitTxt, which sets whatever it is given.
   */
  public void setiniEditText(String hint) {
    if (!StringUtils.isEmpty(hint)) {
      inputEdit.setHint(hint);
    }
  }

  public void setInputValue(String value) {
    // Null or empty input clears the field to an empty string.
    inputEdit.setText((StringUtils.isEmpty(value)) ? "" : value);
  }

  public void setEditInitTxt(String txt) {
    inputEdit.setHint(txt);
  }

  @Override protected void onFinishInflate() {
    super.onFinishInflate();
    Logger.info("ScanInputLayout", "onFinishInflate");
  }

  public interface ScanCallBack {
    void onConfirm(String scanResult, int addtype);

    void onLeftClick(int addtype);

    void onRightClick(int addtype);
  }

  public interface InputCallBack {
    void onInputClick(int addtype);
  }

  @Override public void onClick(View v) {
    // Read and trimmed on every click, but only the confirm branch passes it on.
    String inputtxt = inputEdit.getText().toString().trim();
    ClickUtil.track(v);
    switch (v.getId()) {
      case R.id.bc_intputcode:
        if (inputCallBack != null) {
          inputCallBack.onInputClick(addType);
        }
        break;
      case R.id.bc_confirm:
        if (scanCallBack != null) {
          // The confirm tap uses ClickUtil's default fast-click window, while the side buttons
          // pass 1000L.
          if (!ClickUtil.isFastClick()) {
            scanCallBack.onConfirm(inputtxt, addType);
          }
        }
        break;
      case R.id.bc_leftbtn:
        // Only modes 2 and 6 keep a selection: the left button sets addType 1, greys itself, turns
        // the right button blue, and enables the input field and the confirm button. In other
        // modes the callback gets the current addType, which is 0 unless it was set earlier.
        if ((layoutMode == 2) || (layoutMode == 6)) {
          addType = 1;
          leftButton.setColor(context.getResources().getColor(R.color.gray_mm));
          rightButton.setColor(context.getResources().getColor(R.color.common_blue));
          inputEdit.setEnabled(true);
          inputEdit.requestFocus();
          confirmButton.setColor(context.getResources().getColor(R.color.common_blue));
          confirmButton.setEnabled(true);
        }
        if (scanCallBack != null) {
          if (!ClickUtil.isFastClick(1000L)) {
            scanCallBack.onLeftClick(addType);
          }
        }
        break;
      case R.id.bc_rightbtn:
        // Mirror of the left branch: addType 2, the right button greys, the left turns blue, and
        // input and confirm are enabled.
        if ((layoutMode == 2) || (layoutMode == 6)) {
          addType = 2;
          leftButton.setColor(context.getResources().getColor(R.color.common_blue));
          rightButton.setColor(context.getResources().getColor(R.color.gray_mm));
          inputEdit.setEnabled(true);
          inputEdit.requestFocus();
          confirmButton.setColor(context.getResources().getColor(R.color.common_blue));
          confirmButton.setEnabled(true);
        }
        if (scanCallBack != null) {
          if (!ClickUtil.isFastClick(1000L)) {
            scanCallBack.onRightClick(addType);
          }
        }
        break;
      default:
        break;
    }
  }
}
