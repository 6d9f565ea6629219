/*
 * Fills a list of switchable accounts, where each row shows an icon, a thumbnail loaded
 * asynchronously by the image loader, a name in the current locale and a selection mark. getView
 * reuses rows through a Holder stored as the row's tag and records the row position in it. onClick
 * reads that position back, marks only that item selected and asks the list to redraw, which moves
 * the selection mark. The adapter works on its creator's list object, so the selected flags it
 * sets are the ones UserSwitchView reads.
 */
package com.Seltelor.seltelor.contents.userswitch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Seltelor.seltelor.MainApplication;
import com.Seltelor.seltelor.R;
import com.Seltelor.seltelor.ThumbnailGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class UserSwitchAdapter extends BaseAdapter  implements View.OnClickListener{
	private Context mContext;
    private LayoutInflater  inflater;
    private MainApplication mAc;
	private ArrayList<UserSwitchItem> mList;

	public UserSwitchAdapter(MainApplication ac,Context c, ArrayList<UserSwitchItem> list) {
		mAc = ac;
		mContext = c;
		inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The list reference is kept as given, so changes to the selected flags here show in
		// UserSwitchView's list too.
		mList = list;
	}
	
	public int getCount() {
		return mList.size();
	}

	public Object getItem(int arg0) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
        final int pos=position;
        
        // A recycled row already carries its Holder as tag, so only new rows are inflated and have
        // their child views looked up.
        if(convertView!=null){
        	mHolder=(Holder)convertView.getTag();
        }else{
        	convertView=inflater.inflate(R.layout.item_userswitch_listview,null);
        	mHolder=new Holder();
        	mHolder.mLayout								=(LinearLayout)convertView.findViewById(R.id.userswitch_list_item_layout);
        	mHolder.mImg								=(ImageView)convertView.findViewById(R.id.userswitch_list_item_img);
        	mHolder.mText								=(TextView)convertView.findViewById(R.id.userswitch_list_item_txt);
        	mHolder.mImgSel								=(ImageView)convertView.findViewById(R.id.userswitch_list_item_sel);
        	mHolder.mImgIcon							=(ImageView)convertView.findViewById(R.id.userswitch_list_item_icon);
        	convertView.setTag(mHolder);
        }
        
        try {
        	// Row 0 gets the artist icon and every other row the gallery one, since UserSwitchView
        	// adds the login account entry first.
        	mHolder.mImgIcon.setImageResource(pos==0?R.drawable.icon_artist:R.drawable.icon_gallery);
        } catch (Exception e) {}
        
        try {
        	// Placeholders follow the same rule as the icon: row 0 gets the artist ones. Loading
        	// starts after a 1000 ms delay, and results are cached in memory and on disk.
        	DisplayImageOptions options=new DisplayImageOptions.Builder()
																.showStubImage(pos==0?R.drawable.artist_list_thumbnail_default:R.drawable.gallery_list_thumbnail_default) // Image url이 없거나 에러나면 보여주는 이미지, 연결상태에 따라 다를 수 있음
																.showImageForEmptyUri(pos==0?R.drawable.artist_list_thumbnail_default:R.drawable.gallery_list_thumbnail_default) // image url이 비어잇으면 보여주는 이미지
																.showImageOnFail(pos==0?R.drawable.artist_list_thumbnail_default:R.drawable.gallery_list_thumbnail_default) // Image Loading 에 실패하면 이미지
																.resetViewBeforeLoading() // Loading 이미지가 겹치는 상황 수정
																.delayBeforeLoading(1000) // 로딩 딜레이넣음
																.cacheInMemory() // 메모리에 저장
																.cacheOnDisc() // 디스크에 저장
																.build();

			String imgURL=mList.get(position).thumbnail;

			// The stored thumbnail value goes through ThumbnailGenerator before loading. Any
			// exception in this block sets the row's default placeholder at once.
			imgURL=new ThumbnailGenerator(mAc).getImgURL(imgURL,false);
			ImageLoader imageLoader=ImageLoader.getInstance();
			imageLoader.displayImage(imgURL,mHolder.mImg,options);
		} catch(Exception e) {
			e.printStackTrace();
        	mHolder.mImg.setImageResource(pos==0?R.drawable.artist_list_thumbnail_default:R.drawable.gallery_list_thumbnail_default);
        }

        // Set on every bind, because a recycled Holder still holds the position of the row it
        // showed before.
        mHolder.mPosition = position;
        mHolder.mLayout.setOnClickListener(this);
        // name_en is shown for an English locale and name_kr otherwise. Gallery entries without a
        // name_en key have both names null.
        mHolder.mText.setText(MainApplication.isLocale("en")?mList.get(position).name_en:mList.get(position).name_kr);
        if (mList.get(position).selected) mHolder.mImgSel.setVisibility(View.VISIBLE);
        else							  mHolder.mImgSel.setVisibility(View.INVISIBLE);
        
        return convertView;
	}

	public void onClick(View v) {
		// Acts only when the clicked view's tag is a Holder, the object getView stores as the
		// row's tag.
		if (v.getTag() instanceof Holder) {
			int selPos = ((Holder)v.getTag()).mPosition;
			// Exactly one item ends up selected, the clicked one: clicking row 2 of 4 leaves the
			// flags false, false, true, false.
			for (int i=0; i<mList.size(); i++) {
				if (selPos==i) mList.get(i).selected = true;
				else		   mList.get(i).selected = false;
			}

	    	notifyDataSetChanged();
		}
	}
	
	/**
	 * Holder of the row being bound; each getView call reassigns it before using it.
	 */
	private Holder mHolder;
	private class Holder {
		public LinearLayout mLayout;
		public ImageView mImg;
		public TextView  mText;
		public ImageView mImgSel;
		public ImageView mImgIcon;
		public int 		 mPosition;
	}

}
