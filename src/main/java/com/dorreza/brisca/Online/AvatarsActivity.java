/*
 * Shows a grid of selectable avatar pictures and hands the chosen avatar code back to the calling
 * activity as its result. AvatarAdapter builds one square ImageView per entry of avatarCodes. Each
 * picture is loaded through the application object, with the app icon as a fallback. A tap on a
 * cell returns that cell's code, the default button returns "0", and the close button finishes
 * without setting a result. Every returned code goes through returnAvatar, which puts it in the
 * "avatar" extra with RESULT_OK.
 */
package com.dorreza.brisca.Online;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.DraviZo.InternetClient;
import com.dorreza.brisca.AppGlobal;
import com.dorreza.brisca.R;

import app.ads.AppUtils;
import ui.ActivityHelper;

public class AvatarsActivity extends AppCompatActivity
{
	private final String tag = "@@@@ Brisca";
	/**
	 * Set to this activity in onCreate; the adapter uses it to reach the application object when
	 * it loads each picture.
	 */
	Context activityContext;
	
	// Selección de avatares
	private static final String[] avatarCodes = { "A02", "A04", "A01", "A03", "B04", "B01", "B03", "B05", 
		"C02", "C03", "C04", "E01", "H05", "L01", "L02", "L03", 
		"D01", "D02", "D03", "D05", "E02", "E04", "E05", "F01", "F02", "F03", "F04", "F05", 
		"G01", "G03", "G05", "H01", "H02", "I01", "I02", "I03", "J01", "J02", "J03", "J04", "K01", "K02", "K03", "M01", "M02", "M04", "O01", "O05",
		"FA01", "FA05", "FB01", "FB02", "FB03", "FB04", "FC01", "FC04", "FD01", "FD02", "FD03", "FD05", "FE01", "FE02", "FE04", "FE05", "FG01", "FG04", "FH01", "FH02", "FH03", "FH04", "FH05", "FI02", "FI03",
		"N01", "N02", "N03", "N04", "N05",
		"JD01", "JD02",
		"AV01", "AV03", "AV04", "AV05", "AV06", "AV07", "AV08", "AV09", "AV11", "AV12",
		"ZH01", "ZH02", "ZH03", "ZH04", "ZH05", "ZH06", "ZH07", "ZH08", "ZH09",
		"emo101", "emo102", "emo103", "emo104", "emo105", "emo106", "emo107", "emo108", "emo109",
		"emo201", "emo202", "emo203", "emo204", "emo205", "emo206", "emo207", "emo208", "emo209",
		"emo210", "emo211", "emo212", "emo213", "emo214", "emo215", "emo216", "emo217", "emo218",
		"emo219", "emo220", "emo221", "emo222", "emo223" };

	private static final String[] avatarCodesSubset = { "A01", "A02", "A04", "B01", "B03", "B05", 
		"C02", "C04", 
		"D01", "D02", "D03", 
		"E01", "E02", "E04", "E05", "F01", "F02", "F03", "F04", "F05", 
		"FA01", "FA05", "FB01", "FB02", "FB03", "FC01", "FC04", "FD01", "FD02", "FD03", "FE01", "FE02", "FE04", "FG01", "FG04", "FH01", "FH02", "FH03", "FH05", "FI02", "FI03",
		"G01", "G03", "G05", "H01", "H02", "H05", "I01", "I03", "J01", "J03", "K01", "K03", "L01", "L02", "L03", "M01", "M02", "O01", "O05" 
		};

	
	/**
	 * Side of each square cell in pixels. It stays 0 until the end of onCreate converts 11 mm to
	 * pixels; getView reads it only when cells are built during layout, which comes after onCreate
	 * returns.
	 */
	private int avatarSize = 0;
	
	
	// Clases internas
	
	// Adaptador del grid
	public class AvatarAdapter extends BaseAdapter 
	{
		private Context context;

		public AvatarAdapter(Context c) { context = c;  }

		/**
		 * One cell per entry in avatarCodes, in array order, so a grid position is also the index
		 * of its code.
		 */
		public int getCount() { return avatarCodes.length; }
		
		/**
		 * Items are identified by position alone; the click handler indexes avatarCodes directly,
		 * so no item object or stable id is needed.
		 */
		public Object getItem(int position) { return null; }

		public long getItemId(int position) { return 0; }

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ImageView imageView;
			// Only newly created cells get size, scale type and padding here; a recycled cell
			// already carries them from when it was first built.
			if (convertView == null) 
			{  
				imageView = new ImageView(context);
				imageView.setLayoutParams(new AbsListView.LayoutParams(avatarSize, avatarSize));
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setPadding(2, 2, 2, 2);
			}
			else imageView = (ImageView) convertView;
			
			Bitmap avtImg = null; 
			// Positions outside the array load nothing and fall through to the default icon.
			if ((position >= 0) && (position < avatarCodes.length))
			{
				// Looks up the bitmap by avatar code through the application object; a null result
				// selects the fallback icon below.
				avtImg = ((AppGlobal)activityContext.getApplicationContext()).loadAvatar(activityContext, avatarCodes[position]);
			}
			// An image is set in both branches because a recycled view still shows the picture of
			// the cell it last displayed.
			if (avtImg != null) imageView.setImageBitmap(avtImg);
			else imageView.setImageResource(R.drawable.icon);

			return imageView;
		}
	}
	// Fin - Adaptador del grid
	
	
	private View.OnClickListener defaultAvatarListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			// "0" stands for the default avatar and goes back through the same result path as a
			// grid choice.
			returnAvatar("0");
		}
	};
	
	private View.OnClickListener closeListener = new View.OnClickListener() 
	{
		// Finishing without setResult leaves the caller with the framework's default
		// RESULT_CANCELED and no data.
		public void onClick(View v) { finish(); }
	};
	
	// Fin - clases internas
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		activityContext = this;
	    
		// Leemos datos del usuario
		InternetClient.UserInfo uinfo = null; 
	    Bundle extras = getIntent().getExtras();
		// The caller passes its user record under the "UserInfo" key; a missing bundle or key
		// leads to a fresh UserInfo instead of null.
		if (extras != null) uinfo = extras.<InternetClient.UserInfo>getParcelable("UserInfo");
		if (uinfo == null) uinfo = new InternetClient.UserInfo();

	    // Android requires window features to be requested before setContentView.
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE); // Sin título
		setContentView(R.layout.online_avatars);
	    ActivityHelper.setup(this);
	    
	    // Leemos el grid
	    GridView gviewer = (GridView)findViewById(R.id.GridViewId);
	    gviewer.setAdapter(new AvatarAdapter(this));
	    gviewer.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	    {
	        public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
	        {
				if ((position >= 0) && (position <= avatarCodes.length))
				{
					// The position indexes straight into avatarCodes; for example, position 2
					// returns "A01", because the array begins "A02", "A04", "A01".
					returnAvatar(avatarCodes[position]);
				}
	        }
	    });
	    
		// Click en el botón "Avatar por defecto"
		Button but1Btn = (Button)findViewById(R.id.But1Id);
		but1Btn.setOnClickListener(defaultAvatarListener);
		
		// Click en el botón "Cerrar"
		Button but2Btn = (Button)findViewById(R.id.But2Id);
		but2Btn.setOnClickListener(closeListener);

		// Tamaño de cada avatar seleccionable
     	avatarSize = (int)AppUtils.mmToPixels(this, 11);
		
	}


	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	
	/**
	 * Called with a grid code, or with "0" for the default avatar.
	 */
	public void returnAvatar(String code) 
	{
		Intent i = new Intent();
		i.putExtra("avatar", code);
	 
		// The result must be set before finish, or the caller would not receive it.
		setResult(RESULT_OK, i);
		finish();
	}

}
