/*
 * Reads the station, vehicle product and instruction type from the starting intent, fills the
 * title and instruction text, and plays the matching video when the product has one. The confirm
 * button then closes the screen with RESULT_OK. A missing station or product leaves its text empty
 * and skips the video.
 */
package com.zenvoto.mobile_terminal.activities.fragments.select_vehicle.lng_instructions;

import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import app.model.GasStation;
import app.model.Logo;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

/**
 * Shows one LNG refuelling instruction (general, check, bigger or smaller tank) for the chosen
 * vehicle product and plays its video; the confirm button returns RESULT_OK to the screen that
 * started it.
 */
public class InstructionsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_instructions);

        GasStation station = (GasStation) getIntent().getSerializableExtra("selected_station");
        Logo vehicleProduct = (Logo) getIntent().getSerializableExtra("vehicle_product");
        Logo.VideoType videoType = (Logo.VideoType) getIntent().getSerializableExtra("video_type");
        // An intent without a video type shows the general instruction, so the switch in
        // instructionFor and the ordinal lookup in videoFor never get null.
        if (videoType == null) {
            videoType = Logo.VideoType.GENERAL;
        }

        TextView title = findViewById(ViewIds.instructions_title);
        title.setText(station != null ? station.getName() : "");
        TextView text = findViewById(ViewIds.instructions_text);
        String product = vehicleProduct != null ? vehicleProduct.getAdditionalProductText() : "";
        // The format string takes two arguments: the instruction text for the chosen type, then
        // the product's additional text, which is empty when there is no product.
        text.setText(getString(StringIds.instructions_text, getString(instructionFor(videoType)), product));

        String video = videoFor(vehicleProduct, videoType);
        // When there is no video (no product, or a null or empty list), the video view is left
        // idle and only the text shows.
        if (video != null) {
            VideoView videoView = findViewById(ViewIds.instructions_video);
            videoView.setVideoURI(Uri.parse(video));
            videoView.start();
        }

        Button confirm = findViewById(ViewIds.instructions_confirm);
        confirm.setOnClickListener(view -> {
            setResult(RESULT_OK);
            finish();
        });
    }

    /**
     * GENERAL and any type not listed fall through to the general instruction text.
     */
    private static int instructionFor(Logo.VideoType videoType) {
        switch (videoType) {
            case CHECK:
                return StringIds.instruction_check;
            case BIGGER:
                return StringIds.instruction_bigger;
            case SMALLER:
                return StringIds.instruction_smaller;
            default:
                return StringIds.instruction_general;
        }
    }

    /**
     * The product's video for the instruction: the list is ordered as VideoType, and a product
     * with fewer videos shows its first one.
     */
    private static String videoFor(Logo vehicleProduct, Logo.VideoType videoType) {
        if (vehicleProduct == null) return null;
        List<String> videos = vehicleProduct.getVideoPath();
        if (videos == null || videos.isEmpty()) return null;
        // The type's ordinal indexes the list: an ordinal of 3 picks videos.get(3) from four
        // videos but falls back to videos.get(0) from two.
        return videos.size() > videoType.ordinal() ? videos.get(videoType.ordinal()) : videos.get(0);
    }
}
