// Helpers shared by the c_v JNI sources: Java field access and the Java objects the natives return.
#pragma once

#include <jni.h>
#include <opencv2/core.hpp>

#include <string>
#include <vector>

namespace cv_jni {

// The Mat behind a Java Mat's getNativeObjAddr().
inline cv::Mat &mat(jlong addr) { return *reinterpret_cast<cv::Mat *>(addr); }

// A grey copy of a 1-, 3- or 4-channel 8-bit image (4 channels are RGBA, as bitmapToMat gives).
cv::Mat toGray(const cv::Mat &image);

// Scales image down to fit in maxWidth x maxHeight (either order, the image's own orientation is
// kept); returns the factor from the result back to image (>= 1).
double fitWithin(const cv::Mat &image, int maxWidth, int maxHeight, cv::Mat &out);

void setDouble(JNIEnv *env, jobject obj, const char *name, double value);
void setBoolean(JNIEnv *env, jobject obj, const char *name, bool value);
void setObject(JNIEnv *env, jobject obj, const char *name, const char *sig, jobject value);

// org.opencv.core.Point(x, y) and org.opencv.core.Point[]
jobject newCvPoint(JNIEnv *env, double x, double y);
jobjectArray newCvPointArray(JNIEnv *env, const std::vector<cv::Point2f> &points);

// computer_vision.geometry.Point(int x, int y)
extern const char *const GEOMETRY_POINT;
jobject newGeometryPoint(JNIEnv *env, int x, int y);

jobjectArray newStringArray(JNIEnv *env, const std::vector<std::string> &strings);

// double[][] with (x, y) rows, as the trace natives receive them
std::vector<cv::Point2d> readPoints(JNIEnv *env, jobjectArray rows);

void throwJava(JNIEnv *env, const char *className, const std::string &message);

}  // namespace cv_jni

// Runs body; an OpenCV or C++ exception becomes a Java exception (org.opencv.core.CvException for
// OpenCV's), so callers see the same type as from OpenCV's own Java API.
#define CV_JNI_TRY try {
#define CV_JNI_CATCH(env)                                                                    \
    }                                                                                        \
    catch (const cv::Exception &e) { cv_jni::throwJava(env, "org/opencv/core/CvException", e.what()); } \
    catch (const std::exception &e) { cv_jni::throwJava(env, "java/lang/RuntimeException", e.what()); }
