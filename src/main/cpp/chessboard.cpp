// computer_vision.geometry.Chessboard: finds the calibration chessboard (4 x 4 inner corners) in a
// photo (bitmapToMat's RGBA, photo pixels). Each variant works on the photo scaled to fit the
// screen size it is given (width x height, either order) or, for detectProgressive, on a series of
// sizes. Results are set on the Java object through its Chessboard(MatOfPoint2f, boolean, double)
// constructor, so corners and center are photo pixels truncated to int, corners row by row from
// one outer corner (0, 3, 15 and 12 are the outer four). Every variant sets logMessages.
#include "jni_util.h"

#include <opencv2/calib3d.hpp>
#include <opencv2/imgproc.hpp>


namespace {

const cv::Size PATTERN(4, 4);
const int STANDARD_FLAGS = cv::CALIB_CB_ADAPTIVE_THRESH | cv::CALIB_CB_NORMALIZE_IMAGE;
const int FAST_FLAGS = STANDARD_FLAGS | cv::CALIB_CB_FAST_CHECK;

struct Result {
    bool found = false;
    std::vector<cv::Point2f> corners;  // photo pixels
    std::vector<std::string> log;
};

std::string sizeText(const cv::Mat &m) {
    return std::to_string(m.cols) + "x" + std::to_string(m.rows);
}

void refine(const cv::Mat &gray, std::vector<cv::Point2f> &corners) {
    // half the smallest gap between neighbouring corners bounds the search window
    double gap = 1e9;
    for (int r = 0; r < PATTERN.height; r++)
        for (int c = 0; c + 1 < PATTERN.width; c++)
            gap = std::min(gap, cv::norm(corners[r * PATTERN.width + c + 1] - corners[r * PATTERN.width + c]));
    int win = std::max(2, std::min(11, (int) (gap / 4)));
    cv::cornerSubPix(gray, corners, cv::Size(win, win), cv::Size(-1, -1),
                     cv::TermCriteria(cv::TermCriteria::EPS + cv::TermCriteria::COUNT, 30, 0.01));
}

// One findChessboardCorners run on the photo scaled to fit width x height.
Result detectAt(const cv::Mat &gray, int width, int height, int flags, bool subPixel, const char *name) {
    Result r;
    cv::Mat small;
    double scale = cv_jni::fitWithin(gray, width, height, small);
    r.found = cv::findChessboardCorners(small, PATTERN, r.corners, flags);
    if (r.found && subPixel) refine(small, r.corners);
    for (auto &p : r.corners) p *= (float) scale;
    r.log.push_back(std::string(name) + ": " + (r.found ? "found" : "not found") + " at " + sizeText(small));
    return r;
}

// Quarter, half and full screen size, then the whole photo, until the board is found; the corners
// are then refined on the whole photo.
Result detectProgressive(const cv::Mat &gray, int width, int height) {
    Result r;
    const int divisors[] = {4, 2, 1};
    for (int d : divisors) {
        Result level = detectAt(gray, width / d, height / d, FAST_FLAGS, false, "progressive");
        r.log.insert(r.log.end(), level.log.begin(), level.log.end());
        if (level.found) { r.found = true; r.corners = level.corners; break; }
    }
    if (!r.found) {
        Result full = detectAt(gray, gray.cols, gray.rows, STANDARD_FLAGS, false, "progressive");
        r.log.insert(r.log.end(), full.log.begin(), full.log.end());
        r.found = full.found;
        r.corners = full.corners;
    }
    if (r.found) {
        refine(gray, r.corners);
        r.log.push_back("progressive: corners refined at " + sizeText(gray));
    }
    return r;
}

// Sets found, corners, center and logMessages on the Java Chessboard.
void publish(JNIEnv *env, jobject self, const Result &r, bool withCorners) {
    jclass cls = env->GetObjectClass(self);
    std::string pointArraySig = std::string("[L") + cv_jni::GEOMETRY_POINT + ";";
    std::string pointSig = std::string("L") + cv_jni::GEOMETRY_POINT + ";";
    if (withCorners) {
        jobject corners = nullptr, center = nullptr;
        if (r.found) {
            // a MatOfPoint2f owning a copy of the corners, handed to the Java constructor
            jclass matCls = env->FindClass("org/opencv/core/MatOfPoint2f");
            auto *cornerMat = new cv::Mat(cv::Mat(r.corners, true));
            jobject mat = env->NewObject(matCls, env->GetMethodID(matCls, "<init>", "(J)V"), (jlong) cornerMat);
            jmethodID ctor = env->GetMethodID(cls, "<init>", "(Lorg/opencv/core/MatOfPoint2f;ZD)V");
            jobject board = env->NewObject(cls, ctor, mat, JNI_TRUE, 1.0);
            if (board == nullptr) return;  // exception pending
            corners = env->GetObjectField(board, env->GetFieldID(cls, "corners", pointArraySig.c_str()));
            center = env->GetObjectField(board, env->GetFieldID(cls, "center", pointSig.c_str()));
        }
        env->SetObjectField(self, env->GetFieldID(cls, "corners", pointArraySig.c_str()), corners);
        env->SetObjectField(self, env->GetFieldID(cls, "center", pointSig.c_str()), center);
    }
    cv_jni::setBoolean(env, self, "found", r.found);
    cv_jni::setObject(env, self, "logMessages", "[Ljava/lang/String;", cv_jni::newStringArray(env, r.log));
    env->DeleteLocalRef(cls);
}

}  // namespace

#define CB(name) Java_com_prirenia_doctorassistant_computer_1vision_geometry_Chessboard_##name

extern "C" {

// This build detects chessboards natively.
JNIEXPORT jboolean JNICALL CB(useNativeDetection)(JNIEnv *, jobject) {
    return JNI_TRUE;
}

// Adaptive threshold and normalisation, corners refined to sub-pixel.
JNIEXPORT void JNICALL CB(detectStandard)(JNIEnv *env, jobject self, jlong image, jint width, jint height) {
    CV_JNI_TRY
        publish(env, self, detectAt(cv_jni::toGray(cv_jni::mat(image)), width, height, STANDARD_FLAGS, true, "standard"), true);
    CV_JNI_CATCH(env)
}

// With the quick check that gives up early on pictures without a board; corners not refined.
JNIEXPORT void JNICALL CB(detectFast)(JNIEnv *env, jobject self, jlong image, jint width, jint height) {
    CV_JNI_TRY
        publish(env, self, detectAt(cv_jni::toGray(cv_jni::mat(image)), width, height, FAST_FLAGS, false, "fast"), true);
    CV_JNI_CATCH(env)
}

JNIEXPORT void JNICALL CB(detectProgressive)(JNIEnv *env, jobject self, jlong image, jint width, jint height) {
    CV_JNI_TRY
        publish(env, self, detectProgressive(cv_jni::toGray(cv_jni::mat(image)), width, height), true);
    CV_JNI_CATCH(env)
}

// The fast variant, then the standard one if the fast one found nothing.
JNIEXPORT void JNICALL CB(detect)(JNIEnv *env, jobject self, jlong image, jint width, jint height) {
    CV_JNI_TRY
        cv::Mat gray = cv_jni::toGray(cv_jni::mat(image));
        Result r = detectAt(gray, width, height, FAST_FLAGS, true, "fast");
        if (!r.found) {
            Result standard = detectAt(gray, width, height, STANDARD_FLAGS, true, "standard");
            standard.log.insert(standard.log.begin(), r.log.begin(), r.log.end());
            r = standard;
        }
        publish(env, self, r, true);
    CV_JNI_CATCH(env)
}

// Only sets found (and logMessages): the quick check at screen size; corners are left as they are.
JNIEXPORT void JNICALL CB(isPresent)(JNIEnv *env, jobject self, jlong image, jint width, jint height) {
    CV_JNI_TRY
        publish(env, self, detectAt(cv_jni::toGray(cv_jni::mat(image)), width, height, FAST_FLAGS, false, "present"), false);
    CV_JNI_CATCH(env)
}

}  // extern "C"
