/*
 * Shows round avatars in ImageViews with Picasso, using JPEG files in the app cache directory as a
 * second-level cache. genAvatar picks a tint from the profile's initials and builds an initials
 * drawable. It then sends Users with a positive id to the server picture URL and every other
 * profile to the phone contact photo. Each load goes into a Target stored on the view's tag, and
 * that Target shows the bitmap and writes it to the cache file. Later calls check whether that
 * file exists to decide between the cached image and the initials fallback.
 */
package com.cynovel.videapp.tool;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.ImageView;

import com.cynovel.videapp.CommonDeff;
import com.cynovel.videapp.R;
import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.model.Contact;
import com.cynovel.videapp.model.Profile;
import com.cynovel.videapp.model.User;
import com.cynovel.videapp.tool.textdrawable.TextDrawable;
import com.cynovel.videapp.tool.textdrawable.util.ColorGenerator;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class AvatarGenerator {
	
	private static Uri getUriVideAvatar(long user_id) {
		// The base comes from the "vide.avatar_url" system property, with a built-in default when
		// it is unset; for id 7 the result is that base plus "/user/7/picture".
		return Uri.parse(System.getProperty("vide.avatar_url", "http://203.0.113.10/vide/v1.0") + "/user/" + user_id + "/picture");
	}
	
	/**
	 * Returns silently for a null profile, and also when the profile has neither a user id nor any
	 * initial.
	 */
	public static void genAvatar(final Context context, final ImageView imageView, final Profile profile, final int size) {
		if (profile == null) {
			return;
		}
		
		// Stays 0 for anything that is not a User, which steers it to the contact-book branch
		// below.
		Long user_id = 0L;
		
		if (profile instanceof User) {
			user_id = ((User) profile).getUserId().longValue();
		}
		
		String first_name = profile.getFirstName();
		String last_name =  profile.getLastName();
		int fn = 0;
		int ln = 0;
		
		if (first_name != null && first_name.length() != 0) {
			fn = first_name.charAt(0);
		}
		if (last_name != null && last_name.length() != 0) {
			ln = last_name.charAt(0);
		}
		
		if (user_id != 0 || fn + ln != 0) {
			//иницилизация параметров для круглых аватар
	        int position = (fn + ln) % 9;
	        String[] colorNames = {"#CCFD666C", "#CC6785DF","#CCC25C80","#CC00D988","#CCA7FE7F","#CC00FFFF","#CCC973FF","#CCFE8DDD","#CCFFD285"};
	        String FIO = genName(first_name, last_name);
            ColorGenerator generator = ColorGenerator.DEFAULT;
            TextDrawable drawable = TextDrawable.builder().buildRound(FIO, Color.parseColor(colorNames[position]));
            
            // Any profile that reaches the else branch is cast to Contact, so here a non-positive
            // id means the profile must be a Contact.
            if(user_id > 0) { // VideUser
            	User user = (User)profile;
            	getUserAva(context, user, imageView, drawable, size);
            } else { // магия простой контактной книги
            	Contact contact = (Contact)profile;
            	getContactAva(context, contact, imageView, drawable, size);
            }
        }
	}
	
	/**
	 * Compares the raw pixel bytes, with each buffer sized height × rowBytes. Bitmaps of different
	 * size or row stride give arrays of different length and so compare unequal.
	 */
	public static boolean equals(Bitmap a, Bitmap b) {
	    ByteBuffer bufferA = ByteBuffer.allocate(a.getHeight() * a.getRowBytes());
	    a.copyPixelsToBuffer(bufferA);
	    ByteBuffer bufferB = ByteBuffer.allocate(b.getHeight() * b.getRowBytes());
	    b.copyPixelsToBuffer(bufferB);
	    return Arrays.equals(bufferA.array(), bufferB.array());
	}

	/**
	 * Order matters: into(t) calls t.onPrepareLoad at once, which falls back to the contact avatar
	 * when no cache file exists. The cached file, if there is one, is then loaded on top while the
	 * network request runs.
	 */
	private static void getUserAva(final Context context, final Profile user, final ImageView imageView, Drawable drawable, final int size) {
		long user_id = ((User)user).getUserId();
		final Uri uri = getUriVideAvatar(user_id);
		// The cache file is keyed by user id and size, e.g. "7_120".
		final File mFile = new File(context.getCacheDir(), user_id + "_" + size);
		
        TargetGetUserAva t = new TargetGetUserAva(context, imageView, mFile, uri, (User)user, size, drawable, null);
		// Replaces whatever target was tagged on this view before, so only the newest request for
		// the view is held.
		imageView.setTag(t);
        Picasso.with(context)
		.load(uri)
		.networkPolicy(NetworkPolicy.NO_CACHE)
		.memoryPolicy(MemoryPolicy.NO_CACHE)
		.transform(new CircleTransform())
		.resize(size, size)
		.into(t);

		//установление фонового изображения
        if(mFile.exists()) { // Картинка уже загруженна, покажем ее
        	Picasso.with(context)
    		.load(mFile)
    		.transform(new CircleTransform())
    		.resize(size, size)
    		.into(imageView);
        }
	}

	/**
	 * Used for sizes above the medium size. The cache file "big_<id>" has no size in its name, so
	 * every large size shares one file.
	 */
	private static void getContactAva2(Context context, long image_book_id, ImageView imageView, Drawable drawable, int size) {
		File mFile = new File(context.getCacheDir(), "big_" + String.valueOf(image_book_id));
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, image_book_id);
		uri = Uri.withAppendedPath(uri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

		Bitmap mask = transform(((BitmapDrawable)context.getResources().getDrawable(R.drawable.bg_contact_mask)).getBitmap());
        Utils.setBackground(imageView, new BitmapDrawable(context.getResources(), mask));

        Targets t = new Targets(imageView, mFile);
		imageView.setTag(t);
		// Drops Picasso's in-memory entry for the cache file before loading, so a later load of
		// that file reads it from disk again.
		Picasso.with(context).invalidate(mFile);
		Picasso.with(context)
		.load(uri)
		.networkPolicy(NetworkPolicy.NO_CACHE)
		.memoryPolicy(MemoryPolicy.NO_CACHE)
		.placeholder(drawable)
		.transform(new CircleTransform())
		.resize(size, size)
		.into(t);
	
        //установление фонового изображения
        if(!mFile.exists()) { // Картинка еще не загруженна, покажем надпись
        	imageView.setImageDrawable(drawable);
        } else {
        	Picasso.with(context)
    		.load(uri)
    		.transform(new CircleTransform())
    		.resize(size, size)
    		.into(imageView);
        }
	}
	
	private static void getContactAva(final Context context, final Profile contact, final ImageView imageView, Drawable drawable, final int size) {
		// A missing book id becomes 0, which still builds a contact photo URI.
		final long image_book_id = contact.getImageBookId() == null ? 0 : contact.getImageBookId();

		if(size > CommonDeff.AVA_IMAGE_MEDIUM_SIZE) { 
			getContactAva2(context, image_book_id, imageView, drawable, size);
		} else {
			Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, image_book_id);
			uri = Uri.withAppendedPath(uri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
	        // Keyed by book id and size, e.g. "book_42_60", unlike the shared "big_" file.
	        final File mFile = new File(context.getCacheDir(), "book_" + String.valueOf(image_book_id) + "_" + size);
	        
	        Target t = new Target(){
					@Override
					public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) { // получено фото
						imageView.setImageBitmap(bitmap);
						try {
							FileOutputStream fOut = new FileOutputStream(mFile);
							bitmap.compress(Bitmap.CompressFormat.JPEG, CommonDeff.AVA_IMAGE_QUALITY, fOut);
							fOut.flush();
							fOut.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
								
					@Override
					public void onBitmapFailed(Drawable errorDrawable) {} // фото нет видимо
					
					@Override
					public void onPrepareLoad(Drawable placeHolderDrawable) {}
	        };
	        // Picasso keeps only a weak reference to a Target, so the view holds this one until the
	        // load finishes. It has its own key: the user path's target stays the plain tag.
	        imageView.setTag(R.id.contact_ava_target, t);
	        Picasso.with(context)
			.load(uri)
			.networkPolicy(NetworkPolicy.NO_CACHE)
			.memoryPolicy(MemoryPolicy.NO_CACHE)
			.transform(new CircleTransform())
			.resize(size, size)
			.into(t);
	
	        //установление фонового изображения на основе фотографии
	        if(!mFile.exists()) { // Картинка еще не загруженна, покажем надпись
	        	// The background is a mask resource cropped to a ringed circle by transform.
	        	Bitmap mask = transform(((BitmapDrawable)context.getResources().getDrawable(R.drawable.bg_contact_mask)).getBitmap());
	            Utils.setBackground(imageView, new BitmapDrawable(context.getResources(), mask));
	        	imageView.setImageDrawable(drawable);
	        } else {
	        	Picasso.with(context)
				.load(uri)
				.transform(new CircleTransform())
				.resize(size, size)
				.into(imageView);
	        }
		}
	}
	
	/**
	 * Center-crops to a square and paints it as a circle with a white ring. For 200×120, size is
	 * 120 and x = 40, y = 0. The source is recycled when the crop produced a new bitmap, so
	 * callers must not reuse it after this call.
	 */
	public static Bitmap transform(Bitmap source) {
		final int size = Math.min(source.getWidth(), source.getHeight());
		final int x = (source.getWidth() - size) / 2;
		final int y = (source.getHeight() - size) / 2;

		Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);

		if (squaredBitmap != source) {
			source.recycle();
		}

		Bitmap bitmap = Bitmap.createBitmap(size, size, source.getConfig());
		Canvas canvas = new Canvas(bitmap);

		Paint paint = new Paint();
		BitmapShader shader = new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		paint.setShader(shader);
		paint.setAntiAlias(true);

		float r = size / 2f;
		canvas.drawCircle(r, r, r, paint);
		
	    Paint p = new Paint();
		p.setColor(Color.WHITE);
		p.setStyle(Paint.Style.STROKE);
		p.setAntiAlias(true);
		p.setStrokeWidth(7);
		// The 7px stroke is centred on radius r-3, so for size 120 (r = 60) it spans radii 53.5 to
		// 60.5 and the outer half pixel is clipped.
		canvas.drawCircle(r, r, r - 3.0f, p);
		
		return bitmap;
	}

	/**
	 * Shows the loaded bitmap and writes it as JPEG to mFile; the placeholder is shown while
	 * loading, and a failure leaves the view as is.
	 */
	static class Targets implements Target {
		ImageView imageView;
		File mFile;
		
		Targets(ImageView imageView, File file){
			this.imageView = imageView;
			this.mFile = file;
		}
		
		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			imageView.setImageBitmap(bitmap);
			//сохраним картинку в кеш
			try {
				FileOutputStream fOut = new FileOutputStream(mFile);
				bitmap.compress(Bitmap.CompressFormat.JPEG, CommonDeff.AVA_IMAGE_QUALITY, fOut);
				fOut.flush();
				fOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {
			imageView.setImageDrawable(placeHolderDrawable);
		}
		@Override
		public void onBitmapFailed(Drawable errorDrawable) {}
	}
		
    /**
     * Handles server avatars. Only a network result is acted on, and it is shown only when it
     * differs from the cached file.
     */
    static class TargetGetUserAva implements Target {
		private Context context;
		User user;
		ImageView imageView;
		File mFile;
		Uri uri;
		Callback callback;
		int size;
		long contact_book_id;
        Drawable drawable;
		
		public TargetGetUserAva(Context context, ImageView imageView, File file, Uri uri, User user, int size, Drawable drawable, Callback callback){
			this.context = context;
			this.imageView = imageView;
			this.mFile = file;
			this.uri = uri;
			this.callback = callback;
			this.size = size;
			this.user = user;
			// Used only to name the temporary comparison file; null becomes 0.
			contact_book_id = user.getContactBookId() == null ? 0L : user.getContactBookId().longValue();
			this.drawable = drawable;
		}

		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			if(from == Picasso.LoadedFrom.NETWORK) { // Получен новый файл с аватаркой
				// проверим измененилась ли аватарка или нет
				File tmpFile = new File(context.getCacheDir(), "_" + String.valueOf(contact_book_id) + "_" + size);
				try {
					FileOutputStream fOut = new FileOutputStream(tmpFile);
					bitmap.compress(Bitmap.CompressFormat.JPEG, CommonDeff.AVA_IMAGE_QUALITY, fOut);
					fOut.flush();
					fOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				long new_length = tmpFile.length();
				tmpFile.delete();
				
				// Change is judged by compressed byte length alone, so a new picture whose JPEG
				// has the same length as the cached one is not shown or saved.
				if(mFile.length() != new_length) {	// если изменилась
					Picasso.with(context).invalidate(mFile);
					Picasso.with(context).invalidate(uri);						
					//получено фото
					imageView.setImageBitmap(bitmap);
					try {
						FileOutputStream fOut = new FileOutputStream(mFile);
						bitmap.compress(Bitmap.CompressFormat.JPEG, CommonDeff.AVA_IMAGE_QUALITY, fOut);
						fOut.flush();
						fOut.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		@Override
		public void onBitmapFailed(Drawable errorDrawable) {
			// Deleting the cache file makes the next call fall back to the contact avatar in
			// onPrepareLoad.
			if(mFile.exists()) mFile.delete();
		}
		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {
			// The User is passed as a Profile, so its image book id picks the contact photo.
			if(!mFile.exists()) getContactAva(context, user, imageView, drawable, size); 	// показываем контактную аватарку
		}
	};
	
	/**
	 * Upper-cased first letters, e.g. "anna","petrova" gives "AP"; both names null or empty give
	 * "".
	 */
	private static String genName(String first_name, String last_name) {
		String FIO = "";
		if (first_name != null && first_name.length() > 0) FIO += first_name.substring(0, 1);
		if (last_name != null && last_name.length() > 0) FIO += last_name.substring(0, 1);
		return FIO.toUpperCase();
	}

    public static Uri getUriAvaFromCam(Context context) {
    	long user_id = VideApplication.getCurrentId();
    	// The result has no scheme, only a filesystem path, which setPictureFromCache turns back
    	// into a File via getPath.
    	return Uri.parse(context.getCacheDir().getPath() + "/user_" + user_id);
    }
    
	public static void setPictureFromCache(Context context, ImageView imageView, Callback callback) {
		Uri uri = getUriAvaFromCam(context);
        File mFile = new File(uri.getPath());
        // Skipping the memory cache makes a newly written camera picture under the same path show
        // up instead of an older bitmap.
        Picasso.with(context)
		.load(mFile)
		.memoryPolicy(MemoryPolicy.NO_CACHE)
		.transform(new CircleTransform())
		.into(imageView, callback);
	}
	
	public static void getUserAvatar(Context context, ImageView imageView, long user_id, int size, Callback callback) {
		Uri uri = getUriVideAvatar(user_id);
		// One file per user id and size, e.g. "user_7_120".
		File mFile = new File(context.getCacheDir() + "/user_" + user_id + "_" + size);
		Targets2 t = new Targets2(context, imageView, mFile, uri, size, callback);
		imageView.setTag(t);
        // Picasso ORs repeated policy calls, so both NO_CACHE and NO_STORE apply to the network
        // and the memory side.
        Picasso.with(context)
        .load(uri)
        .networkPolicy(NetworkPolicy.NO_CACHE)
        .networkPolicy(NetworkPolicy.NO_STORE)
        .memoryPolicy(MemoryPolicy.NO_CACHE)
        .memoryPolicy(MemoryPolicy.NO_STORE)
        .placeholder(R.drawable.ic_placeholder)
        .error(R.drawable.ic_placeholder)
        .transform(new CircleTransform())
        .resize(size, size)
        .into(t);
	}
	
    /**
     * Like Targets, but it reports to an optional Callback and clears caches on failure. The
     * callback can get onError from onPrepareLoad when nothing is cached and later onSuccess when
     * the download arrives.
     */
    public static class Targets2 implements Target {
		private Context context;
		ImageView imageView;
		File file;
		Uri uri;
		Callback callback;
		int size;
		
		public Targets2(Context context, ImageView imageView, File file, Uri uri, int size, Callback callback){
			this.context = context;
			this.imageView = imageView;
			this.file = file;
			this.uri = uri;
			this.callback = callback;
			this.size = size;
		}
		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			// The callback fires before the bitmap is written and set on the view.
			if(callback != null) callback.onSuccess();
			// сохраним картинку в кеш
			try { 
				FileOutputStream fOut = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, CommonDeff.AVA_IMAGE_QUALITY, fOut);
				fOut.flush();
				fOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			imageView.setImageBitmap(bitmap);
		}
		@Override
		public void onBitmapFailed(Drawable errorDrawable) {
			if(callback != null) callback.onError();
			if(file.exists()) file.delete();
			imageView.setImageDrawable(errorDrawable);
			// Both the file and URI entries are dropped from Picasso's memory cache, so a retry
			// does not reuse a stale bitmap.
			Picasso.with(context).invalidate(file);
			Picasso.with(context).invalidate(uri);
		}
		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {
			// показать из кеша
			if(file.exists()) {
				Picasso.with(context)
		        .load(file)
		        .transform(new CircleTransform())
		        .resize(size, size)
		        .into(imageView, callback);
			} else { // показать по умолчанию
				// The placeholder drawable is not shown here, so the view keeps whatever it showed
				// before.
				if(callback != null) callback.onError();
			}
		}
	}
    
    public static void genSubFriend(Context context, ImageView imageView, int friend_id, Callback callback) {
    	Integer user_id = friend_id;
    	int size = CommonDeff.AVA_IMAGE_SMALL_SIZE; 
		if(user_id > 0) {
			Uri uri = getUriVideAvatar(user_id);
			// The cache file "subuser_<id>" has no size, since this path always uses the small
			// size.
			File mFile = new File(context.getCacheDir() + "/subuser_" + user_id);
			SubTarget t = new SubTarget(context, imageView, mFile, uri, size, null);
			imageView.setTag(t);
	        Picasso.with(context)
	        .load(uri)
	        .networkPolicy(NetworkPolicy.NO_CACHE)
	        .networkPolicy(NetworkPolicy.NO_STORE)
	        .memoryPolicy(MemoryPolicy.NO_CACHE)
	        .memoryPolicy(MemoryPolicy.NO_STORE)
	        .placeholder(R.drawable.ic_placeholder_mini)
	        .error(R.drawable.ic_placeholder_mini)
	        .transform(new CircleTransform())
	        .resize(size, size)
	        .into(t);
		} else {
			// A non-positive id shows the group icon with no network request.
			Picasso.with(context)
	        .load(R.drawable.ic_group_feed_mini)
	        .resize(size, size)
	        .into(imageView);
		}
    }
    
    /**
     * Same flow as Targets2, except that with no cached file it also shows the placeholder.
     */
    public static class SubTarget implements Target {
		private Context context;
		ImageView imageView;
		File file;
		Uri uri;
		Callback callback;
		int size;
		
		public SubTarget(Context context, ImageView imageView, File file, Uri uri, int size, Callback callback){
			this.context = context;
			this.imageView = imageView;
			this.file = file;
			this.uri = uri;
			this.callback = callback;
			this.size = size;
		}
		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			if(callback != null) callback.onSuccess();
			// Logs where each bitmap came from (network, disk or memory).
			Log.i("DEBUG", "onLoad " + from.toString());
			// сохраним картинку в кеш
			try { 
				FileOutputStream fOut = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, CommonDeff.AVA_IMAGE_QUALITY, fOut);
				fOut.flush();
				fOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			imageView.setImageBitmap(bitmap);
		}
		@Override
		public void onBitmapFailed(Drawable errorDrawable) {
			if(callback != null) callback.onError();
			if(file.exists()) file.delete();
			imageView.setImageDrawable(errorDrawable);
			Picasso.with(context).invalidate(file);
			Picasso.with(context).invalidate(uri);
		}
		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {
			// показать из кеша
			if(file.exists()) {
				Picasso.with(context)
		        .load(file)
		        .resize(size, size)
		        .transform(new CircleTransform())
		        .into(imageView, callback);
			} else { // показать по умолчанию
				if(callback != null) callback.onError();
				imageView.setImageDrawable(placeHolderDrawable);
			}
		}
	}
}
