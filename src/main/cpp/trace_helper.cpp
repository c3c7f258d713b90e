// smarttrace.TraceHelper: segments the wound from the user's strokes (GrabCut) and extracts its
// outline. Everything is in segmentation-image pixels.
#include "jni_util.h"

#include <opencv2/imgproc.hpp>

#include <string>

namespace {

const int ITERATIONS = 5;
const uchar STROKE_FOREGROUND = 255, STROKE_BACKGROUND = 0;  // other values: not marked

std::string text(JNIEnv *env, jstring s) {
    if (s == nullptr) return "";
    const char *chars = env->GetStringUTFChars(s, nullptr);
    std::string result(chars);
    env->ReleaseStringUTFChars(s, chars);
    return result;
}

// GrabCut seeded by the strokes: painted pixels are certain, unmarked pixels inside the user's box
// (around all strokes; around the foreground strokes grown by half on each side when there are no
// background strokes) are probably wound, the rest probably not. Returns 255 wound / 0 background,
// keeping only the regions the foreground strokes touch.
bool grabCut(const cv::Mat &image, const cv::Mat &strokes, cv::Mat &labels) {
    cv::Mat fg = strokes == STROKE_FOREGROUND, bg = strokes == STROKE_BACKGROUND;
    if (cv::countNonZero(fg) == 0) return false;
    cv::Rect box = cv::boundingRect(fg);
    if (cv::countNonZero(bg) > 0) {
        box |= cv::boundingRect(bg);
    } else {
        box -= cv::Point(box.width / 2, box.height / 2);
        box += cv::Size(box.width, box.height);
    }
    box &= cv::Rect(0, 0, image.cols, image.rows);

    cv::Mat mask(image.size(), CV_8UC1, cv::Scalar(cv::GC_PR_BGD));
    mask(box).setTo(cv::GC_PR_FGD);
    mask.setTo(cv::GC_BGD, bg);
    mask.setTo(cv::GC_FGD, fg);
    if (cv::countNonZero(mask == cv::GC_PR_BGD) + cv::countNonZero(bg) == 0) return false;  // no background sample

    cv::Mat bgdModel, fgdModel;
    cv::grabCut(image, mask, cv::Rect(), bgdModel, fgdModel, ITERATIONS, cv::GC_INIT_WITH_MASK);
    cv::Mat wound = (mask == cv::GC_FGD) | (mask == cv::GC_PR_FGD);

    // keep the connected regions that hold a foreground stroke
    cv::Mat regions;
    int n = cv::connectedComponents(wound, regions, 8, CV_32S);
    std::vector<bool> keep(n, false);
    for (int y = 0; y < fg.rows; y++)
        for (int x = 0; x < fg.cols; x++)
            if (fg.at<uchar>(y, x)) keep[regions.at<int>(y, x)] = true;
    labels = cv::Mat::zeros(image.size(), CV_8UC1);
    for (int y = 0; y < labels.rows; y++)
        for (int x = 0; x < labels.cols; x++) {
            int region = regions.at<int>(y, x);
            if (region != 0 && keep[region]) labels.at<uchar>(y, x) = 255;
        }
    return cv::countNonZero(labels) > 0;
}

}  // namespace

#define TH(name) Java_com_prirenia_doctorassistant_smarttrace_TraceHelper_##name

extern "C" {

// strategy (the first argument) names the method; "grabcut" is the one there is. image is RGB
// (RGBA and grey are converted), strokes 255 foreground / 0 background / anything else unmarked.
// Writes labels (CV_8UC1, 255 wound / 0 not) and segImage (CV_8UC3, the image with the background
// darkened). Returns false when there is no wound to find or the method is unknown.
JNIEXPORT jboolean JNICALL TH(segment)(JNIEnv *env, jobject, jstring strategy, jlong imageAddr, jlong strokesAddr,
                                       jlong labelsAddr, jlong segImageAddr) {
    if (text(env, strategy) != "grabcut") return JNI_FALSE;
    try {
        const cv::Mat &source = cv_jni::mat(imageAddr);
        const cv::Mat &strokes = cv_jni::mat(strokesAddr);
        if (source.empty() || strokes.size() != source.size() || strokes.type() != CV_8UC1) return JNI_FALSE;
        cv::Mat image;
        switch (source.channels()) {
            case 4: cv::cvtColor(source, image, cv::COLOR_RGBA2RGB); break;
            case 1: cv::cvtColor(source, image, cv::COLOR_GRAY2RGB); break;
            default: image = source; break;
        }
        cv::Mat labels;
        if (!grabCut(image, strokes, labels)) return JNI_FALSE;

        labels.copyTo(cv_jni::mat(labelsAddr));
        cv::Mat segImage = image * 0.3;
        image.copyTo(segImage, labels);
        segImage.copyTo(cv_jni::mat(segImageAddr));
        return JNI_TRUE;
    } catch (const cv::Exception &) {
        return JNI_FALSE;
    }
}

// The outer outline of the labelled region holding most of the given stroke points (the larger
// region on a tie), as points along the boundary; empty when nothing is labelled.
JNIEXPORT jobjectArray JNICALL TH(extractWoundContour)(JNIEnv *env, jobject, jobjectArray strokePoints, jlong labelsAddr) {
    CV_JNI_TRY
        std::vector<cv::Point2d> stroke = cv_jni::readPoints(env, strokePoints);
        cv::Mat labels = cv_jni::mat(labelsAddr) > 0;
        std::vector<std::vector<cv::Point>> contours;
        cv::findContours(labels, contours, cv::RETR_EXTERNAL, cv::CHAIN_APPROX_NONE);

        int best = -1, bestInside = -1;
        double bestArea = -1;
        for (size_t i = 0; i < contours.size(); i++) {
            int inside = 0;
            for (auto &p : stroke)
                if (cv::pointPolygonTest(contours[i], cv::Point2f((float) p.x, (float) p.y), false) >= 0) inside++;
            double area = cv::contourArea(contours[i]);
            if (inside > bestInside || (inside == bestInside && area > bestArea)) {
                best = (int) i; bestInside = inside; bestArea = area;
            }
        }
        std::vector<cv::Point2f> outline;
        if (best >= 0)
            for (auto &p : contours[best]) outline.emplace_back((float) p.x, (float) p.y);
        return cv_jni::newCvPointArray(env, outline);
    CV_JNI_CATCH(env)
    return nullptr;
}

}  // extern "C"
