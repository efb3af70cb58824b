/*
 * Exercises the picture rules that need no screen: ScaleBitmap fitting, Watermarker placement, the
 * selection and album lists, the preview cache and its pool, and CropView hit testing and limits.
 * Inputs are built by hand or with picture, and results are checked by single pixels or by list
 * contents.
 */
package org.syrovia.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.syrovia.AppTest;
import org.syrovia.batch.ConfigData;
import org.syrovia.batch.utils.PriorityExecutor;
import org.syrovia.image.bucket.BucketItem;
import org.syrovia.image.bucket.BucketItemList;

@RunWith(RobolectricTestRunner.class)
public class ImageRulesTest extends AppTest {

	private static Bitmap plain(int width, int height, int color) {
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	/**
	 * Only id and path are set: removeItems matches on the id and removeUnexisting checks the
	 * path, as the tests below show.
	 */
	private static MediaItem item(long id, String path) {
		MediaItem item = new MediaItem();
		item.mId = id;
		item.mFilePath = path;
		return item;
	}

	@Test
	public void scaleFitsTheBoxTurnsItForPortraitsNeverEnlargesAndFollowsExif() throws Exception {
		// The box is 1000 x 750, so 2000 x 1000 fits as 1000 x 500. A 900 x 1600 portrait is
		// fitted to the box turned to 750 x 1000, giving 1000 high and 900 × 1000 / 1600 = 562.5
		// wide.
		ScaleBitmap scale = new ScaleBitmap(1000, 750);
		Bitmap wide = scale.resize(picture("DCIM", "wide.jpg", 2000, 1000).getPath());
		assertEquals(1000, wide.getWidth());
		assertEquals(500, wide.getHeight());
		Bitmap tall = scale.resize(picture("DCIM", "tall.jpg", 900, 1600).getPath());
		assertEquals(1000, tall.getHeight());
		assertEquals(562, tall.getWidth(), 1);
		Bitmap small = scale.resize(picture("DCIM", "small.jpg", 400, 300).getPath());
		// 400 x 300 already fits, so it keeps its size rather than being enlarged.
		assertEquals(400, small.getWidth());

		File turned = picture("DCIM", "turned.jpg", 1600, 1200);
		ExifInterface exif = new ExifInterface(turned.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		// With orientation rotate-90, the 1600 x 1200 file is upright 1200 x 1600; the turned box
		// gives a scale of 1000 / 1600 = 0.625, so 750 x 1000.
		Bitmap upright = scale.resize(turned.getPath());
		assertEquals(750, upright.getWidth());
		assertEquals(1000, upright.getHeight());
	}

	@Test
	public void watermarkSitsAtItsPositionShrinksToFitAndFollowsTheTurn() {
		Watermarker wm = new Watermarker(plain(10, 10, Color.RED));
		// The 10 x 10 mark at right-bottom of 100 x 80 covers (95, 75) and leaves the opposite
		// corner blue.
		Bitmap photo = wm.watermark(plain(100, 80, Color.BLUE), Watermarker.H_RIGHT, Watermarker.V_BOTTOM, 255, 0);
		assertEquals(Color.RED, photo.getPixel(95, 75));
		assertEquals(Color.BLUE, photo.getPixel(5, 5));

		photo = wm.watermark(plain(100, 80, Color.BLUE), Watermarker.H_CENTER, Watermarker.V_TOP, 255, 0);
		assertEquals(Color.RED, photo.getPixel(50, 5));
		assertEquals(Color.BLUE, photo.getPixel(50, 75));

		// A picture turned by 90 degrees puts right-top of the upright view at the file's top-left;
		// the turn is undone after the call.
		photo = wm.watermark(plain(100, 80, Color.BLUE), Watermarker.H_RIGHT, Watermarker.V_TOP, 255, 90);
		assertEquals(Color.RED, photo.getPixel(5, 5));
		// The two-argument call keeps the right-top position from the previous call; with no turn
		// that is the file's top-right, (95, 5).
		photo = wm.watermark(plain(100, 80, Color.BLUE), 0);
		assertEquals(Color.RED, photo.getPixel(95, 5));

		Watermarker big = new Watermarker(plain(200, 200, Color.RED));
		// The 200 x 200 mark is larger than the 100 x 80 photo, so it is shrunk: it reaches (75,
		// 75) yet leaves (95, 5) blue.
		photo = big.watermark(plain(100, 80, Color.BLUE), Watermarker.H_LEFT, Watermarker.V_TOP, 255, 0);
		assertEquals(Color.RED, photo.getPixel(75, 75));
		assertEquals(Color.BLUE, photo.getPixel(95, 5));

		big.setUseWatermark(false);
		assertEquals(Color.BLUE, big.watermark(plain(100, 80, Color.BLUE)).getPixel(5, 5));
	}

	@Test
	public void selectionListsExpandAlbumsAndDropMissingOrRemovedItems() throws Exception {
		File kept = picture("DCIM", "kept.jpg", 8, 8);
		MediaItem a = item(1, kept.getPath()), b = item(2, "/gone/b.jpg"), c = item(3, kept.getPath());
		BucketItem album = new BucketItem(9L, "Trips");
		album.images.addAll(Arrays.asList(a, b));

		GalleryItemList selection = new GalleryItemList();
		selection.add(0, a);
		// Adding at index 0 each time gives [c, a]; adding the album that holds a and b then takes
		// a out.
		selection.add(0, c);
		selection.add(album);
		// The album replaces its own pictures that were selected one by one.
		assertEquals(Arrays.asList(c, album), selection);
		// toMediaItemList expands the album in its place, so c comes first, then the album's a and
		// b.
		assertEquals(Arrays.asList(c, a, b), selection.toMediaItemList());
		c.checked = true;
		selection.remove(c);
		assertFalse(c.checked);
		// c is already gone and only b's path does not exist, so the album loses b and stays with
		// a alone.
		selection.removeUnexisting();
		assertEquals(Arrays.asList(album), selection);
		assertEquals(Arrays.asList(a), album.images);

		MediaItemList list = new MediaItemList();
		list.addAll(Arrays.asList(a, b, c));
		assertNull(list.get(3));
		assertNull(list.get(-1));
		b.checked = true;
		assertEquals(Arrays.asList(b), list.getChecked());
		// The item passed has c's id but another path, yet c is removed, so removeItems matches by
		// id.
		list.removeItems(Arrays.asList(item(3, "/other")));
		assertEquals(Arrays.asList(a, b), list);
		list.removeUnexisting();
		assertEquals(Arrays.asList(a), list);
	}

	@Test
	public void albumsListCameraFirstAndFilterByFolder() throws Exception {
		ConfigData.getConfigData(app);
		picture("Pictures/Trips", "a.jpg", 8, 8);
		picture("Pictures/Trips/Alps", "b.jpg", 8, 8);
		picture("DCIM/Camera", "c.jpg", 8, 8);
		BucketItemList albums = new BucketItemList(app.getContentResolver(), true, null);
		assertEquals("Camera", albums.get(0).name);
		assertEquals(3, albums.size());

		String trips = storage("Pictures/Trips").getPath();
		assertEquals(1, albums.getFiltered(Arrays.asList(trips), false).size());
		// The boolean says whether subfolders count: false keeps only Trips, true also keeps
		// Trips/Alps; a null path list returns the same list object.
		assertEquals(2, albums.getFiltered(Arrays.asList(trips), true).size());
		assertSame(albums, albums.getFiltered(null, true));

		albums.filterOffPaths(Arrays.asList(trips), true);
		albums.removeHidden();
		assertEquals(1, albums.size());
		// A different BucketItem with the same id removes the album, so removal matches by id, not
		// by name.
		albums.remove(new BucketItem(albums.get(0).id, "same id"));
		assertTrue(albums.isEmpty());

		// Short of memory, an album keeps the preview it shows and drops the others.
		BucketItem album = new BucketItem(5L, "Shown");
		MediaItem shown = item(1, "/a.jpg"), other = item(2, "/b.jpg");
		album.images.addAll(Arrays.asList(shown, other));
		album.numberOfPreviewImages = 2;
		shown.preview = plain(4, 4, Color.RED);
		other.preview = plain(4, 4, Color.BLUE);
		// currentBitmap is set by reflection to mark shown's preview as the one on display.
		Field current = BucketItem.class.getDeclaredField("currentBitmap");
		current.setAccessible(true);
		current.set(album, shown.preview);
		album.cleanUnusedBitmaps();
		assertNotNull(shown.preview);
		assertNull(other.preview);
	}

	@Test
	public void previewsOfTheBaseSizeAreKeptInMemoryAndOnDisk() throws Exception {
		ConfigData.getConfigData(app);
		File file = picture("DCIM/Camera", "p.jpg", 800, 600);
		MediaItem item = Utils.createMediaItemFromFilePath(app, file.getPath());
		org.syrovia.batch.StartActivity activity = Robolectric.buildActivity(org.syrovia.batch.StartActivity.class).get();
		int base = org.syrovia.batch.utils.ScreenProps.getProps(activity).getBaseImageSize();
		new File(BitmapFactoryEx.URI_CACHE).mkdirs();
		PreviewImageCache cache = new PreviewImageCache();

		Bitmap small = cache.getPreview(activity, item, base);
		// The preview's long side is the screen's base size, allowing one pixel of rounding.
		assertEquals(base, Math.max(small.getWidth(), small.getHeight()), 1);
		assertSame(small, cache.getPreview(activity, item, base));
		// The disk copy is named id_size.cached in URI_CACHE; settle waits for it to appear.
		File cached = new File(BitmapFactoryEx.URI_CACHE, item.mId + "_" + base + ".cached");
		settle(cached::exists);
		assertTrue(cached.exists());

		Bitmap large = cache.getPreview(activity, item, 700);
		assertEquals(700, large.getWidth());
		// A size other than the base gives a 700-wide preview of the 800 x 600 picture but writes
		// no disk copy.
		assertFalse(new File(BitmapFactoryEx.URI_CACHE, item.mId + "_700.cached").exists());
		cache.clear();
		assertTrue(small != cache.getPreview(activity, item, base));

		// Previews are made side by side: two tasks of the pool run at once.
		CyclicBarrier both = new CyclicBarrier(2);
		PriorityExecutor pool = new PriorityExecutor();
		Future<Integer> first = pool.submit(() -> both.await(5, TimeUnit.SECONDS));
		Future<Integer> second = pool.submit(() -> both.await(5, TimeUnit.SECONDS));
		// await returns 1 to the first task to arrive and 0 to the second, so the sum is 1 only if
		// both waited at once. A pool running one task at a time would time out after 5 seconds.
		assertEquals(1, first.get() + second.get());
	}

	@Test
	public void cropBoxTellsWhatIsHitAndStaysInsideThePicture() {
		View host = new View(app);
		CropView crop = new CropView(host);
		Matrix half = new Matrix();
		half.setScale(0.5f, 0.5f);
		crop.setup(half, new Rect(0, 0, 800, 600), new RectF(200, 200, 600, 400), false, true);
		// The half-scale matrix maps the 200,200-600,400 box to 100,100-300,200 in view pixels,
		// which are the coordinates getHit takes.
		assertEquals(new Rect(100, 100, 300, 200), crop.mDrawRect);
		assertEquals(CropView.GROW_NONE, crop.getHit(10, 10));
		assertEquals(CropView.MOVE, crop.getHit(200, 150));
		assertEquals(CropView.GROW_LEFT_EDGE, crop.getHit(100, 150));
		assertEquals(CropView.GROW_RIGHT_EDGE | CropView.GROW_BOTTOM_EDGE, crop.getHit(300, 200));

		crop.handleMotion(CropView.MOVE, -500, 0);
		// Moving 500 left would pass the picture's left edge, so the box stops at 0 and keeps its
		// 400 x 200 size.
		assertEquals(new Rect(0, 200, 400, 400), crop.getCropRect());
		// Growing keeps the 2:1 aspect and the picture's bounds.
		crop.handleMotion(CropView.GROW_RIGHT_EDGE, 50, 0);
		// Width goes from 400 to 600 and height from 200 to 300 about the same centre line y =
		// 300, keeping 2:1 with the left edge still at 0.
		assertEquals(new Rect(0, 150, 600, 450), crop.getCropRect());
		crop.handleMotion(CropView.GROW_LEFT_EDGE, 500, 0);
		// Pulling the left edge 500 inward would cross the right edge; the box stops at a width of
		// 25.
		assertEquals(25, crop.getCropRect().width());
		crop.setEnabled(false);
		assertEquals(CropView.GROW_NONE, crop.getHit(crop.mDrawRect.centerX(), crop.mDrawRect.centerY()));
	}
}
