#include "jni_util.h"

#include <opencv2/imgproc.hpp>

#include <algorithm>

namespace cv_jni {

const char *const GEOMETRY_POINT = "com/prirenia/doctorassistant/computer_vision/geometry/Point";

cv::Mat toGray(const cv::Mat &image) {
    cv::Mat gray;
    switch (image.channels()) {
        case 4: cv::cvtColor(image, gray, cv::COLOR_RGBA2GRAY); break;
        case 3: cv::cvtColor(image, gray, cv::COLOR_RGB2GRAY); break;
        default: gray = image; break;
    }
    return gray;
}

double fitWithin(const cv::Mat &image, int maxWidth, int maxHeight, cv::Mat &out) {
    // Callers pass the screen size in either order; match it to the image's orientation.
    int longSide = std::max(maxWidth, maxHeight), shortSide = std::min(maxWidth, maxHeight);
    int boxW = image.cols >= image.rows ? longSide : shortSide;
    int boxH = image.cols >= image.rows ? shortSide : longSide;
    double scale = 1.0;
    if (boxW > 0 && boxH > 0)
        scale = std::min(1.0, std::min((double) boxW / image.cols, (double) boxH / image.rows));
    if (scale < 1.0)
        cv::resize(image, out, cv::Size(), scale, scale, cv::INTER_AREA);
    else
        out = image;
    return (double) image.cols / out.cols;
}

void setDouble(JNIEnv *env, jobject obj, const char *name, double value) {
    jclass cls = env->GetObjectClass(obj);
    env->SetDoubleField(obj, env->GetFieldID(cls, name, "D"), value);
    env->DeleteLocalRef(cls);
}

void setBoolean(JNIEnv *env, jobject obj, const char *name, bool value) {
    jclass cls = env->GetObjectClass(obj);
    env->SetBooleanField(obj, env->GetFieldID(cls, name, "Z"), value ? JNI_TRUE : JNI_FALSE);
    env->DeleteLocalRef(cls);
}

void setObject(JNIEnv *env, jobject obj, const char *name, const char *sig, jobject value) {
    jclass cls = env->GetObjectClass(obj);
    env->SetObjectField(obj, env->GetFieldID(cls, name, sig), value);
    env->DeleteLocalRef(cls);
}

jobject newCvPoint(JNIEnv *env, double x, double y) {
    jclass cls = env->FindClass("org/opencv/core/Point");
    jobject p = env->NewObject(cls, env->GetMethodID(cls, "<init>", "(DD)V"), x, y);
    env->DeleteLocalRef(cls);
    return p;
}

jobjectArray newCvPointArray(JNIEnv *env, const std::vector<cv::Point2f> &points) {
    jclass cls = env->FindClass("org/opencv/core/Point");
    jmethodID ctor = env->GetMethodID(cls, "<init>", "(DD)V");
    jobjectArray array = env->NewObjectArray((jsize) points.size(), cls, nullptr);
    for (size_t i = 0; i < points.size(); i++) {
        jobject p = env->NewObject(cls, ctor, (double) points[i].x, (double) points[i].y);
        env->SetObjectArrayElement(array, (jsize) i, p);
        env->DeleteLocalRef(p);
    }
    env->DeleteLocalRef(cls);
    return array;
}

jobject newGeometryPoint(JNIEnv *env, int x, int y) {
    jclass cls = env->FindClass(GEOMETRY_POINT);
    jobject p = env->NewObject(cls, env->GetMethodID(cls, "<init>", "(II)V"), x, y);
    env->DeleteLocalRef(cls);
    return p;
}

jobjectArray newStringArray(JNIEnv *env, const std::vector<std::string> &strings) {
    jclass cls = env->FindClass("java/lang/String");
    jobjectArray array = env->NewObjectArray((jsize) strings.size(), cls, nullptr);
    for (size_t i = 0; i < strings.size(); i++) {
        jstring s = env->NewStringUTF(strings[i].c_str());
        env->SetObjectArrayElement(array, (jsize) i, s);
        env->DeleteLocalRef(s);
    }
    env->DeleteLocalRef(cls);
    return array;
}

std::vector<cv::Point2d> readPoints(JNIEnv *env, jobjectArray rows) {
    std::vector<cv::Point2d> points;
    if (rows == nullptr) return points;
    jsize n = env->GetArrayLength(rows);
    points.reserve(n);
    for (jsize i = 0; i < n; i++) {
        auto row = (jdoubleArray) env->GetObjectArrayElement(rows, i);
        jdouble xy[2] = {0, 0};
        if (row != nullptr && env->GetArrayLength(row) >= 2) env->GetDoubleArrayRegion(row, 0, 2, xy);
        env->DeleteLocalRef(row);
        points.emplace_back(xy[0], xy[1]);
    }
    return points;
}

void throwJava(JNIEnv *env, const char *className, const std::string &message) {
    if (env->ExceptionCheck()) return;
    jclass cls = env->FindClass(className);
    if (cls == nullptr) return;  // FindClass left NoClassDefFoundError pending
    env->ThrowNew(cls, message.c_str());
    env->DeleteLocalRef(cls);
}

}  // namespace cv_jni
