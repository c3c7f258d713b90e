// computer_vision.Algorithm: measures a traced outline (a closed polygon of (x, y) rows). For
// "surface_area_head_to_toe", length runs head to toe (the image's y axis) and width side to side
// (x): each is the longest chord of the outline in that direction, from its first to its last
// crossing of the outline. Results go back through setChords ("length", "width" as Lines),
// setStatistics ("area", "perimeter", "length", "width") and the length / width fields.
#include "jni_util.h"

#include <cmath>
#include <string>

namespace {

struct Chord {
    cv::Point2d p1, p2;
    double length() const { return cv::norm(p2 - p1); }
};

struct Measurement {
    std::vector<cv::Point2d> outline;
    double area = 0, perimeter = 0;
    Chord length, width;
};

// Longest chord along axis (0: lines of constant x, i.e. vertical; 1: constant y, horizontal). The
// longest one lies on a line through a vertex, so only those lines are tried.
Chord longestChord(const std::vector<cv::Point2d> &poly, int axis) {
    auto along = [axis](const cv::Point2d &p) { return axis == 0 ? p.x : p.y; };
    auto across = [axis](const cv::Point2d &p) { return axis == 0 ? p.y : p.x; };
    auto point = [axis](double a, double c) { return axis == 0 ? cv::Point2d(a, c) : cv::Point2d(c, a); };
    Chord best;
    double bestLength = -1;
    for (const auto &vertex : poly) {
        double at = along(vertex), lo = INFINITY, hi = -INFINITY;
        for (size_t i = 0; i < poly.size(); i++) {
            const cv::Point2d &a = poly[i], &b = poly[(i + 1) % poly.size()];
            double a0 = along(a), b0 = along(b);
            if (at < std::min(a0, b0) || at > std::max(a0, b0)) continue;
            if (a0 == b0) {
                lo = std::min({lo, across(a), across(b)});
                hi = std::max({hi, across(a), across(b)});
            } else {
                double c = across(a) + (at - a0) * (across(b) - across(a)) / (b0 - a0);
                lo = std::min(lo, c);
                hi = std::max(hi, c);
            }
        }
        if (hi - lo > bestLength) {
            bestLength = hi - lo;
            best = {point(at, lo), point(at, hi)};
        }
    }
    return best;
}

Measurement measure(const std::vector<cv::Point2d> &outline) {
    Measurement m;
    m.outline = outline;
    double twiceArea = 0;
    for (size_t i = 0; i < outline.size(); i++) {
        const cv::Point2d &a = outline[i], &b = outline[(i + 1) % outline.size()];
        twiceArea += a.x * b.y - b.x * a.y;
        m.perimeter += cv::norm(b - a);
    }
    m.area = std::fabs(twiceArea) / 2;
    m.length = longestChord(outline, 0);
    m.width = longestChord(outline, 1);
    return m;
}

jobject newLine(JNIEnv *env, const Chord &c) {
    jclass cls = env->FindClass("com/prirenia/doctorassistant/computer_vision/geometry/Line");
    std::string sig = std::string("(L") + cv_jni::GEOMETRY_POINT + ";L" + cv_jni::GEOMETRY_POINT + ";)V";
    jobject p1 = cv_jni::newGeometryPoint(env, (int) std::lround(c.p1.x), (int) std::lround(c.p1.y));
    jobject p2 = cv_jni::newGeometryPoint(env, (int) std::lround(c.p2.x), (int) std::lround(c.p2.y));
    jobject line = env->NewObject(cls, env->GetMethodID(cls, "<init>", sig.c_str()), p1, p2);
    env->DeleteLocalRef(cls);
    return line;
}

jobject newBoxedDouble(JNIEnv *env, double value) {
    jclass cls = env->FindClass("java/lang/Double");
    jobject boxed = env->CallStaticObjectMethod(cls, env->GetStaticMethodID(cls, "valueOf", "(D)Ljava/lang/Double;"), value);
    env->DeleteLocalRef(cls);
    return boxed;
}

// new HashMap, filled through put
jobject newHashMap(JNIEnv *env, const std::vector<std::pair<const char *, jobject>> &entries) {
    jclass cls = env->FindClass("java/util/HashMap");
    jobject map = env->NewObject(cls, env->GetMethodID(cls, "<init>", "()V"));
    jmethodID put = env->GetMethodID(cls, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    for (auto &entry : entries) {
        jstring key = env->NewStringUTF(entry.first);
        env->DeleteLocalRef(env->CallObjectMethod(map, put, key, entry.second));
        env->DeleteLocalRef(key);
    }
    env->DeleteLocalRef(cls);
    return map;
}

void setChordFields(JNIEnv *env, jobject self, const std::string &prefix, const Chord &c) {
    cv_jni::setDouble(env, self, (prefix + "X1").c_str(), c.p1.x);
    cv_jni::setDouble(env, self, (prefix + "Y1").c_str(), c.p1.y);
    cv_jni::setDouble(env, self, (prefix + "X2").c_str(), c.p2.x);
    cv_jni::setDouble(env, self, (prefix + "Y2").c_str(), c.p2.y);
    cv_jni::setDouble(env, self, (prefix + "Stat").c_str(), c.length());
}

jfieldID handleField(JNIEnv *env, jobject self) {
    jclass cls = env->GetObjectClass(self);
    jfieldID id = env->GetFieldID(cls, "nativeHandle", "J");
    env->DeleteLocalRef(cls);
    return id;
}

void release(JNIEnv *env, jobject self) {
    jfieldID handle = handleField(env, self);
    delete reinterpret_cast<Measurement *>(env->GetLongField(self, handle));
    env->SetLongField(self, handle, 0);
}

}  // namespace

#define ALG(name) Java_com_prirenia_doctorassistant_computer_1vision_Algorithm_##name

extern "C" {

// Measures the outline, keeps the measurement behind nativeHandle and hands the chords and
// statistics to the Java object. Unknown types and outlines of fewer than 3 points are
// IllegalArgumentException.
JNIEXPORT void JNICALL ALG(initialise)(JNIEnv *env, jobject self, jobjectArray tracePoints, jstring algorithmType) {
    std::string type;
    if (algorithmType != nullptr) {
        const char *chars = env->GetStringUTFChars(algorithmType, nullptr);
        type = chars;
        env->ReleaseStringUTFChars(algorithmType, chars);
    }
    if (type != "surface_area_head_to_toe") {
        cv_jni::throwJava(env, "java/lang/IllegalArgumentException", "unknown algorithm type: " + type);
        return;
    }
    std::vector<cv::Point2d> outline = cv_jni::readPoints(env, tracePoints);
    if (outline.size() < 3) {
        cv_jni::throwJava(env, "java/lang/IllegalArgumentException", "an outline needs at least 3 points");
        return;
    }
    release(env, self);
    auto *m = new Measurement(measure(outline));
    env->SetLongField(self, handleField(env, self), reinterpret_cast<jlong>(m));

    setChordFields(env, self, "length", m->length);
    setChordFields(env, self, "width", m->width);

    jobject chords = newHashMap(env, {{"length", newLine(env, m->length)}, {"width", newLine(env, m->width)}});
    jobject statistics = newHashMap(env, {{"area", newBoxedDouble(env, m->area)},
                                          {"perimeter", newBoxedDouble(env, m->perimeter)},
                                          {"length", newBoxedDouble(env, m->length.length())},
                                          {"width", newBoxedDouble(env, m->width.length())}});
    jclass cls = env->GetObjectClass(self);
    env->CallVoidMethod(self, env->GetMethodID(cls, "setChords", "(Ljava/util/HashMap;)V"), chords);
    env->CallVoidMethod(self, env->GetMethodID(cls, "setStatistics", "(Ljava/util/HashMap;)V"), statistics);
    env->DeleteLocalRef(cls);
}

// Frees the measurement; nativeHandle goes back to 0. Safe to call twice.
JNIEXPORT void JNICALL ALG(dispose)(JNIEnv *env, jobject self) {
    release(env, self);
}

}  // extern "C"
