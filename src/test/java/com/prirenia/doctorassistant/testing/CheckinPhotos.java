package com.prirenia.doctorassistant.testing;

import com.prirenia.doctorassistant.annotation.AnnotationHelper;
import com.prirenia.doctorassistant.annotation.model.Annotation;
import com.prirenia.doctorassistant.annotation.model.AnnotationReferenceDimension;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.model.Checkin;
import com.prirenia.doctorassistant.model.media.Media;
import com.prirenia.doctorassistant.model.media.PhotoMedia;
import com.prirenia.doctorassistant.utils.DateUtils;
import com.prirenia.doctorassistant.utils.Utils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Puts completed check-ins with their photos on the device as the app keeps them between their
 * upload and the server's answer: the check-in row under its sync token, its photo row and any
 * supporting media rows, each photo a JPEG encrypted with the signed-in user's key in the case's
 * image folder.
 */
public final class CheckinPhotos {
    /** Midnight on 1 March 2001 UTC, the first of the days handed out. */
    private static long nextDay = 983404800000L;

    private CheckinPhotos() {
    }

    /**
     * A day at 10:00 long past, earlier than every day given before: the device's store outlives a
     * test, so each photo stored has a day of its own and is the oldest of its case.
     */
    private static synchronized Date earlierDay() {
        nextDay -= 24 * 3600 * 1000L;
        return new Date(nextDay + 10 * 3600 * 1000L);
    }

    /**
     * A check-in of the case, a day before any stored so far, whose wound photo is one colour;
     * annotations may be null.
     */
    public static PhotoMedia store(HealoSQLiteHelper db, long caseId, Color color, List<Annotation> annotations)
            throws Exception {
        Date date = earlierDay();
        String token = Checkin.createCheckinID();
        Checkin checkin = new Checkin();
        checkin.setCheckinId(token);
        checkin.setSyncToken(token);
        checkin.setCase_id(String.valueOf(caseId));
        checkin.setDate(DateUtils.dateToApiDateString(date));
        db.insertCheckin(checkin, true);

        PhotoMedia photo = new PhotoMedia();
        photo.setCaseId(String.valueOf(caseId));
        photo.setCheckinId(token);
        photo.setUrlMobile("/checkins/" + date.getTime() + "/photo/checkin_" + date.getTime() + ".jpg");
        photo.setDate(date.getTime());
        photo.setDownloaded(true);
        photo.setEncrypted(true);
        if (annotations != null) {
            // as sync gives them: the colours follow the annotations' order
            for (int i = 0; i < annotations.size(); i++) {
                annotations.get(i).setColorScheme(AnnotationHelper.getColorSchemeForIndex(i));
            }
        }
        photo.setAnnotations(annotations);
        AnnotationReferenceDimension dimension = new AnnotationReferenceDimension();
        dimension.setWidth(64);
        dimension.setHeight(48);
        photo.setAnnotationReferenceDimensions(dimension);
        db.createOrUpdatePhotoMedia(photo, checkin);
        writeEncryptedJpeg(photo.getPhotoFile(), color);
        return photo;
    }

    /** A supporting photo with its description for the check-in of the given wound photo. */
    public static Media addSupportingPhoto(HealoSQLiteHelper db, PhotoMedia photo, String description, Color color)
            throws Exception {
        Media media = new Media();
        media.setId(System.nanoTime());
        media.setCaseId(Long.parseLong(photo.getCaseId()));
        media.setCheckinSyncToken(photo.getCheckinId());
        media.setType(Media.MediaType.PHOTO);
        media.setDescriptionText(description);
        media.setUrl("/media/" + media.getId() + "/supporting_image.jpg");
        media.setDate(photo.getDate());
        db.insertMedia(media);
        writeEncryptedJpeg(media.getPhotoFile(), color);
        return media;
    }

    private static void writeEncryptedJpeg(File file, Color color) throws Exception {
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, 64, 48);
        graphics.dispose();
        ImageIO.write(image, "jpg", file);
        Utils.encryptFile(file);
    }
}
