/*
 * A top title bar that reads its style, titles, menu names and icons from XML attributes and then
 * inflates one of two layouts into itself: titleStyle 1 gives a left-aligned title with a back
 * area, and 2 gives a centred title. The matching bind method looks up the child views, fills the
 * title (or a placeholder string when none is set) and calls refreshMenus to decide what the two
 * right-hand menu TextViews show. The public setters change those children after construction and
 * do nothing where a view was not bound. setOnClickListener hands one listener to the back area or
 * the middle title and to both menus, so the caller tells clicks apart by view id.
 */
package com.priberix.printassistant.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priberix.printassistant.R;
import com.priberix.printassistant.util.Logger;
import com.priberix.printassistant.util.StringUtils;

/**
 * 功能简述：自定义通用头部控件，用于顶部标题栏
 */
public class CommonTitleBar extends RelativeLayout {

	/**
	 * inflate with a non-null root attaches the layout and returns that root, so this is the bar
	 * itself and later lookups search its own subtree.
	 */
	private View titleBarView;
	private LayoutInflater inflater;
	private RelativeLayout rootLayout;
	private View.OnClickListener clickListener;

	/**
	 * Decides both which layout is inflated and which view setOnClickListener targets; any value
	 * other than 1 or 2 inflates nothing and leaves every child field null.
	 */
	private int titleStyle;
	private ImageView leftBackImage;
	private String leftTitle;
	private String middleTitle;
	private String menu1Name;
	private String menu2Name;

	private Drawable menu1Icon;
	private Drawable menu2Icon;
	private Drawable leftBackIcon;

	private TextView menu1Text;
	private TextView menu2Text;
	private TextView leftTitleText;

	private Context context;
	private RelativeLayout leftBackLayout;
	private RelativeLayout middleTitleLayout;
	/**
	 * Usable only inside the constructor, because it is recycled there once all values are read.
	 */
	private TypedArray styledAttributes;
	private TextView middleTitleText;
	private LinearLayout rightMenuLayout;

	public CommonTitleBar(Context context) {
		this(context, null);
	}

	public CommonTitleBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CommonTitleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.title_bar);
		// 读取标题样式 1与2,左与居中/右
		titleStyle = styledAttributes.getInteger(R.styleable.title_bar_titleStyle, 1);
		// 左侧标题名
		leftTitle = styledAttributes.getString(R.styleable.title_bar_leftTitle);
		// 中间标题名
		middleTitle = styledAttributes.getString(R.styleable.title_bar_middleTitle);
		// menu1名
		menu1Name = styledAttributes.getString(R.styleable.title_bar_menu1Name);
		menu2Name = styledAttributes.getString(R.styleable.title_bar_menu2Name);
		// menu1图片
		menu1Icon = styledAttributes.getDrawable(R.styleable.title_bar_menu1Icon);
		// menu2图片
		menu2Icon = styledAttributes.getDrawable(R.styleable.title_bar_menu2Icon);
		leftBackIcon = styledAttributes.getDrawable(R.styleable.title_bar_leftBackIcon);
		styledAttributes.recycle();

		Logger.info("CommonTitleBar", "TITLE STYLE: " + titleStyle);
		// 初始化TitleBar
		inflateTitleBar(titleStyle);
	}

	/**
	 * 根据TitleBar具体类型,加载Layout
	 */
	private void inflateTitleBar(int barStyle) {
		// The constructor assigns context before calling this, so the check passes on that path.
		if (context != null) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Style 1 fills leftBackLayout and leftTitleText, style 2 fills middleTitleLayout and
			// middleTitleText; both styles fill rootLayout, rightMenuLayout and the two menu
			// views.
			switch (barStyle) {
			case 1:
				titleBarView = inflater.inflate(R.layout.common_left_title_bar_layout,
						this);
				bindLeftViews(titleBarView);
				break;
			case 2:
				titleBarView = inflater.inflate(
						R.layout.common_middle_title_bar_layout, this);
				bindMiddleViews(titleBarView);
				break;
			default:
				break;

			}
		}
	}

	/**
	 * 设置左标题名字
	 */
	public void setLeftTitleName(String name) {
		// The field is only applied in bindLeftViews during construction, so under style 2 this
		// call changes nothing on screen.
		leftTitle = name;
		if (leftTitleText != null) {
			leftTitleText.setText(leftTitle);
		}
	}

	/**
	 * 设置右方menu1背景
	 */
	public void setRightMenu1Background(int resId) {
		// menu1Text stays null when titleStyle is neither 1 nor 2, so the call is then ignored.
		if (menu1Text != null) {
			menu1Text.setBackgroundResource(resId);
		}
	}
	
	/**
	 * 获取menu1
	 */
	public TextView getTitleMenu1(){
		return menu1Text;
	}
	
	/**
	 * 设置menu1的高度为wrap_content
	 */
	public void setWrapContentMenu1(){
		// Assumes menu1Text is bound and sits inside a LinearLayout; the cast needs LinearLayout
		// params, and there is no null check as the other setters have.
		LinearLayout.LayoutParams params =  (LinearLayout.LayoutParams) menu1Text.getLayoutParams();
		params.height = LayoutParams.WRAP_CONTENT;
		menu1Text.setLayoutParams(params);
	}

	/**
	 * 设置右类型2字体颜色
	 * 
	 * @param resId
	 *            颜色的资源id
	 * 
	 */
	public void setRightMenu2TextColor(int resId) {
		if (menu2Text != null) {
			// resId is a colour resource id that is resolved here, not an ARGB value as
			// setMainBackGroudColor takes.
			menu2Text.setTextColor(context.getResources().getColor(resId));
		}
	}

	/**
	 * 类型2字体大小,单位为像素
	 */
	public void setRightMenu2TextSize(int size) {
		if (menu2Text != null) {
			// The size is in raw pixels, so a caller working in sp or dp must convert first; 24
			// means 24 screen pixels.
			menu2Text.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}

	/**
	 * 类型1右方menu按钮 名字
	 */
	public void setRightMenu1Name(String str) {
		// Only the text changes; an icon drawable already set on menu1Text stays beside it,
		// whereas setMenu1Text clears it.
		menu1Name = str;
		if (menu1Text != null) {
			menu1Text.setText(menu1Name);
		}
	}

	/**
	 * 右方menu2按钮 背景
	 */
	public void setRightMenu2Background(int resId) {
		if (menu2Text != null) {
			menu2Text.setBackgroundResource(resId);
		}
	}

	/**
	 * 右方menu2按钮 名字
	 */
	public void setRightMenu2Name(String str) {
		menu2Name = str;
		if (menu2Text != null) {
			menu2Text.setText(menu2Name);
		}
	}

	/**
	 * 标题左方View 此方法只能在左侧标题参数中调用
	 */
	private void bindLeftViews(View titleBarView) {

		// Both layouts use the ids right_men1 and right_men2 for the menus, so the menu setters
		// work under either style.
		rootLayout = (RelativeLayout) titleBarView
				.findViewById(R.id.rel_comm_left_root);
		leftBackLayout = (RelativeLayout) titleBarView
				.findViewById(R.id.left_title_back);
		rightMenuLayout = (LinearLayout) titleBarView
				.findViewById(R.id.left_title_right_menu);
		leftTitleText = (TextView) titleBarView.findViewById(R.id.letf_title_txt);
		menu1Text = (TextView) titleBarView.findViewById(R.id.right_men1);
		menu2Text = (TextView) titleBarView.findViewById(R.id.right_men2);
		leftBackImage = (ImageView) titleBarView
				.findViewById(R.id.left_title_back_img);

		// With no leftTitle attribute the placeholder common_title_temp_name is shown, so the
		// title is never blank after inflation.
		if (!StringUtils.isEmpty(leftTitle)) {
			leftTitleText.setText(leftTitle);
		} else {
			leftTitleText.setText(context.getString(R.string.common_title_temp_name));
		}
		// Without a leftBackIcon attribute the image defined in the layout stays.
		if (leftBackImage != null && leftBackIcon != null) {
			leftBackImage.setImageDrawable(leftBackIcon);
		}

		// Must run after menu1Text and menu2Text are bound, or refreshMenus would skip both menus.
		refreshMenus();

	}

	/**
	 * 设置标题栏背景色
	 * 
	 * @param colorId
	 *            颜色值 如Color.RED;
	 */
	public void setMainBackGroudColor(int colorId) {
		// colorId is a colour value such as Color.RED, not a resource id; rootLayout is null
		// unless style 1 or 2 was inflated.
		rootLayout.setBackgroundColor(colorId);
	}

	/**
	 * 居中标题栏, 此方法只能在居中标题模式参数中调用
	 * 
	 */
	private void bindMiddleViews(View titleBarView) {

		rootLayout = (RelativeLayout) titleBarView
				.findViewById(R.id.rel_comm_right_root);
		rightMenuLayout = (LinearLayout) titleBarView
				.findViewById(R.id.middle_title_right_menu);
		middleTitleLayout = (RelativeLayout) titleBarView
				.findViewById(R.id.middle_title_layout);
		middleTitleText = (TextView) titleBarView
				.findViewById(R.id.middle_title_name);
		menu1Text = (TextView) titleBarView.findViewById(R.id.right_men1);
		menu2Text = (TextView) titleBarView.findViewById(R.id.right_men2);

		// Same placeholder rule as the left title: an empty or missing middleTitle shows
		// common_title_temp_name.
		if (!StringUtils.isEmpty(middleTitle)) {
			middleTitleText.setText(middleTitle);
		} else {
			middleTitleText.setText(context.getString(R.string.common_title_temp_name));
		}

		refreshMenus();

	}

	/**
	 * Applies the attribute values to each menu independently. For example, menu1Name "Save" with
	 * no icon shows "Save"; an icon plus any name shows only the icon with empty text; no name and
	 * no icon hides the menu with GONE.
	 */
	private void refreshMenus() {

		// 标题右方menu按钮(类型1为1个menu,类型2 为2个menu)

		if (menu1Text != null) {

			if (StringUtils.isEmpty(menu1Name) && menu1Icon == null) {
				menu1Text.setVisibility(View.GONE);
			} else {

				menu1Text.setVisibility(View.VISIBLE);

				// The icon takes priority over the name, and the text is cleared so only the
				// drawable shows at the left.
				if (menu1Icon != null) {
					menu1Text.setCompoundDrawablesWithIntrinsicBounds(menu1Icon, null,
							null, null);
					menu1Text.setText("");

				} else {
					if (!StringUtils.isEmpty(menu1Name)) {
						menu1Text.setText(menu1Name);
					} else {
						menu1Text.setText(context.getString(R.string.common_title_temp_name));
					}
				}

			}
		}

		if (menu2Text != null) {

			// Same rules as menu1, applied to menu2Name and menu2Icon.
			if (StringUtils.isEmpty(menu2Name) && menu2Icon == null) {
				menu2Text.setVisibility(View.GONE);
			} else {

				menu2Text.setVisibility(View.VISIBLE);

				if (menu2Icon != null) {
					menu2Text.setCompoundDrawablesWithIntrinsicBounds(menu2Icon, null,
							null, null);
					menu2Text.setText("");

				} else {
					if (!StringUtils.isEmpty(menu2Name)) {
						menu2Text.setText(menu2Name);
					} else {
						menu2Text.setText(context.getString(R.string.common_title_temp_name));
					}
				}

			}
		}

	}

	/**
	 * 设置menu1文本
	 */
	public void setMenu1Text(String msg) {
		// Empty or null text is ignored, so this cannot blank the menu; a non-empty value removes
		// any icon first so only the text shows.
		if (!StringUtils.isEmpty(msg)) {
			if (menu1Text != null) {
				menu1Text.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
						null);
				menu1Text.setText(msg);
			}
		}
	}

	/**
	 * 设置menu1图标
	 */
	public void setMenu1Icon(Drawable drawable) {
		// A null drawable is ignored; otherwise the icon replaces the text, which is set to empty.
		if (drawable != null) {
			if (menu1Text != null) {
				menu1Text.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null,
						null);
				menu1Text.setText("");
			}
		}
	}

	/**
	 * 设置menu1可见性
	 */
	public void setMenu1Visible(boolean visible) {
		// GONE rather than INVISIBLE, so a hidden menu frees its room in the right-hand menu row.
		if (menu1Text != null) {
			if (visible) {
				menu1Text.setVisibility(View.VISIBLE);
			} else {
				menu1Text.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 设置menu2可见性
	 */
	public void setMenu2Visible(boolean visible) {
		if (menu2Text != null) {
			if (visible) {
				menu2Text.setVisibility(View.VISIBLE);
			} else {
				menu2Text.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 设置menu2文本
	 */
	public void setMenu2Text(String msg) {
		if (!StringUtils.isEmpty(msg)) {
			if (menu2Text != null) {
				menu2Text.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
						null);
				menu2Text.setText(msg);
			}
		}
	}

	/**
	 * 设置menu2图标
	 */
	public void setMenu2Icon(Drawable drawable) {
		if (drawable != null) {
			if (menu2Text != null) {
				menu2Text.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null,
						null);
				menu2Text.setText("");
			}
		}
	}

	/**
	 * 设置居中标题点击与否
	 */
	public void setMiddleTitleClickable(boolean clickable) {

		// middleTitleLayout is bound only under style 2, so under style 1 this does nothing.
		if (middleTitleLayout != null) {

			if (clickable) {
				middleTitleLayout.setClickable(true);
				// Making the title clickable also swaps in the pressed-state selector as its
				// background.
				middleTitleLayout
						.setBackgroundResource(R.drawable.title_view_click_selector);
			} else {
				middleTitleLayout.setClickable(false);
			}

		}

	}

	/**
	 * 用户重载父类方法
	 */
	@Override
	public void setOnClickListener(View.OnClickListener l) {
		// super is not called, so the bar itself gets no listener; a null argument is stored but
		// leaves listeners set earlier on the children untouched.
		this.clickListener = l;
		if (clickListener != null) {
			Logger.debug("CommonTitleBar", "mOnclicklistener: "
					+ clickListener);
			// 左back键添加监听
			switch (titleStyle) {
			// Style 1 sends back-area clicks to the listener, style 2 sends middle-title clicks;
			// both menus are wired after the switch under either style.
			case 1:
				if (leftBackLayout != null) {
					leftBackLayout.setOnClickListener(clickListener);
				}
				break;
			case 2:
				if (middleTitleLayout != null) {
					middleTitleLayout.setOnClickListener(clickListener);
				}
				break;
			default:
				break;
			}

			if (menu1Text != null) {
				menu1Text.setOnClickListener(clickListener);
			}
			if (menu2Text != null) {
				menu2Text.setOnClickListener(clickListener);
			}
		}
	}

}
