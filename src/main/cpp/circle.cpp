// computer_vision.geometry.Circle: blur check of a photo and detection of the round calibration
// sticker in it. Images come from bitmapToMat (RGBA), in photo pixels; results are in photo pixels.
#include "jni_util.h"

#include <opencv2/imgproc.hpp>

#include <cmath>

namespace {

const int BLUR_WORKING_SIZE = 1024;     // blur is judged at this size, so photo resolution does not matter
const double BLUR_THRESHOLD = 100.0;    // variance of the Laplacian below this means blurred
const double STICKER_MIN_LEVEL = 200.0;  // the sticker's inside: every colour channel above this
const double STICKER_MAX_SPREAD = 40.0;  // and channels this close together (white, not a colour)

const char *const CIRCLE_FIELDS[][2] = {{"x", "D"}, {"y", "D"}, {"radius", "D"}, {"area", "D"}};

}  // namespace

#define CIRCLE(name) Java_com_prirenia_doctorassistant_computer_1vision_geometry_Circle_##name

extern "C" {

// True when the image is blurred: the variance of its Laplacian (edge strength) is low.
JNIEXPORT jboolean JNICALL CIRCLE(detectBlur)(JNIEnv *env, jobject, jlong image) {
    CV_JNI_TRY
        cv::Mat small, lap;
        cv_jni::fitWithin(cv_jni::toGray(cv_jni::mat(image)), BLUR_WORKING_SIZE, BLUR_WORKING_SIZE, small);
        cv::Laplacian(small, lap, CV_64F);
        cv::Scalar mean, stddev;
        cv::meanStdDev(lap, mean, stddev);
        return stddev[0] * stddev[0] < BLUR_THRESHOLD;
    CV_JNI_CATCH(env)
    return JNI_FALSE;
}

// Checks that circleClass has every field the natives write (x, y, radius, area, center); a
// missing one raises NoSuchFieldError in the caller.
JNIEXPORT void JNICALL CIRCLE(testJNI)(JNIEnv *env, jobject, jclass circleClass) {
    for (auto &field : CIRCLE_FIELDS)
        if (env->GetFieldID(circleClass, field[0], field[1]) == nullptr) return;
    std::string pointSig = std::string("L") + cv_jni::GEOMETRY_POINT + ";";
    env->GetFieldID(circleClass, "center", pointSig.c_str());
}

// Finds the calibration sticker: the strongest circle (Hough gradient) in the image scaled to the
// screen size width x height whose inside is white (bright and grey), and sets x, y, radius, area
// and center in photo pixels. With no such circle, x and y are -1, radius and area 0, and center
// is the unset Point (-1, -1).
JNIEXPORT void JNICALL CIRCLE(detectCircle)(JNIEnv *env, jobject self, jlong image, jint width, jint height) {
    CV_JNI_TRY
        const cv::Mat &photo = cv_jni::mat(image);
        cv::Mat small;
        double scale = cv_jni::fitWithin(cv_jni::toGray(photo), width, height, small);
        cv::medianBlur(small, small, 5);
        int side = std::min(small.rows, small.cols);
        std::vector<cv::Vec3f> circles;
        cv::HoughCircles(small, circles, cv::HOUGH_GRADIENT, 1, side / 4.0, 100, 30,
                         std::max(3, side / 40), side / 3);

        double x = -1, y = -1, radius = 0;
        int channels = std::min(3, photo.channels());
        for (const cv::Vec3f &c : circles) {
            // the mean colour of the inner 80% of the circle, read from its box in the photo only
            cv::Point centre(cvRound(c[0] * scale), cvRound(c[1] * scale));
            int r = cvRound(c[2] * scale * 0.8);
            cv::Rect box = cv::Rect(centre.x - r, centre.y - r, 2 * r + 1, 2 * r + 1)
                           & cv::Rect(0, 0, photo.cols, photo.rows);
            cv::Mat inside = cv::Mat::zeros(box.size(), CV_8U);
            cv::circle(inside, centre - box.tl(), r, 255, -1);
            cv::Scalar mean = cv::mean(photo(box), inside);
            double lo = mean[0], hi = mean[0];
            for (int i = 1; i < channels; i++) {
                lo = std::min(lo, mean[i]);
                hi = std::max(hi, mean[i]);
            }
            if (lo > STICKER_MIN_LEVEL && hi - lo < STICKER_MAX_SPREAD) {
                x = c[0] * scale;
                y = c[1] * scale;
                radius = c[2] * scale;
                break;
            }
        }
        cv_jni::setDouble(env, self, "x", x);
        cv_jni::setDouble(env, self, "y", y);
        cv_jni::setDouble(env, self, "radius", radius);
        cv_jni::setDouble(env, self, "area", M_PI * radius * radius);
        jobject center = radius == 0 ? cv_jni::newGeometryPoint(env, -1, -1)
                                         : cv_jni::newGeometryPoint(env, (int) x, (int) y);
        std::string pointSig = std::string("L") + cv_jni::GEOMETRY_POINT + ";";
        cv_jni::setObject(env, self, "center", pointSig.c_str(), center);
    CV_JNI_CATCH(env)
}

}  // extern "C"
