package org.syrovia.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.syrovia.AppTest;

@RunWith(RobolectricTestRunner.class)
public class MainBRActivityTest extends AppTest {

	@Test
	public void albumsShowOneCellPerFolderCameraFirst() throws Exception {
		picture("Pictures/Trips", "a.jpg", 64, 48);
		picture("Pictures/Trips", "b.jpg", 64, 48);
		picture("DCIM/Camera", "c.jpg", 64, 48);
		MainBRActivity activity = start(MainBRActivity.class, new Intent());
		GridView grid = (GridView) activity.findViewById(org.syrovia.batch.free.R.id.gridView);
		settle(() -> grid.getAdapter().getCount() == 2 && grid.getChildCount() == 2);
		assertEquals(2, grid.getChildCount());
		assertEquals("Camera", ((TextView) grid.getChildAt(0).findViewById(org.syrovia.batch.free.R.id.name)).getText());
		assertEquals("(2)", ((TextView) grid.getChildAt(1).findViewById(org.syrovia.batch.free.R.id.textNumber)).getText());
	}
}
