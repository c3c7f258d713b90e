// computer_vision.VideoProcessor: tracks feature points across grey preview frames with pyramidal
// Lucas-Kanade optical flow. Points found in the middle of the frame when tracking starts are the
// "central" ones (the target); the figures the preview loop asks for are taken from them: how many
// survive, how far all points moved since the last capture, the target's size, and whether the
// frame is still as sharp as when tracking started.
#include "jni_util.h"

#include <opencv2/imgproc.hpp>
#include <opencv2/video/tracking.hpp>

#include <cmath>
#include <mutex>

namespace {

const int MAX_POINTS = 200;
const double PASS_PERCENT = 50.0;      // processFrameGray: at least this share of the target kept
const double TRACKING_PERCENT = 25.0;  // isTracking: below this share the target is lost
const double FOCUS_RATIO = 0.5;        // isInFocus: sharpness at least half the starting sharpness
const float MAX_FORWARD_BACKWARD_ERROR = 2.0f;

struct Tracker {
    std::mutex lock;
    cv::Mat previous;
    std::vector<cv::Point2f> points;     // current positions
    std::vector<cv::Point2f> reference;  // positions at the last resetDisplacements (or start)
    std::vector<bool> wasCentral;        // in the central region when tracking started
    int initialCentral = 0;
    bool initRequested = false;
    double initialSharpness = 0, sharpness = 0;

    cv::Rect centralRegion() const {
        return cv::Rect(previous.cols / 4, previous.rows / 4, previous.cols / 2, previous.rows / 2);
    }

    bool isCentral(const cv::Point2f &p) const {
        cv::Rect r = centralRegion();
        return p.x >= r.x && p.x < r.x + r.width && p.y >= r.y && p.y < r.y + r.height;
    }

    // variance of the Laplacian over the central region: falls as the target goes out of focus
    double measureSharpness(const cv::Mat &gray) const {
        cv::Mat lap;
        cv::Laplacian(gray(centralRegion()), lap, CV_64F);
        cv::Scalar mean, stddev;
        cv::meanStdDev(lap, mean, stddev);
        return stddev[0] * stddev[0];
    }

    void start(const cv::Mat &gray) {
        previous = gray.clone();
        cv::goodFeaturesToTrack(gray, points, MAX_POINTS, 0.01, std::max(5, gray.cols / 64));
        reference = points;
        wasCentral.assign(points.size(), false);
        initialCentral = 0;
        for (size_t i = 0; i < points.size(); i++) {
            wasCentral[i] = isCentral(points[i]);
            initialCentral += wasCentral[i];
        }
        initialSharpness = sharpness = measureSharpness(gray);
        initRequested = false;
    }

    void track(const cv::Mat &gray) {
        if (!points.empty() && previous.size() == gray.size()) {
            std::vector<cv::Point2f> next, back;
            std::vector<uchar> status, backStatus;
            std::vector<float> err;
            cv::calcOpticalFlowPyrLK(previous, gray, points, next, status, err);
            cv::calcOpticalFlowPyrLK(gray, previous, next, back, backStatus, err);
            size_t kept = 0;
            for (size_t i = 0; i < points.size(); i++) {
                bool ok = status[i] && backStatus[i] && cv::norm(back[i] - points[i]) <= MAX_FORWARD_BACKWARD_ERROR
                          && next[i].x >= 0 && next[i].y >= 0 && next[i].x < gray.cols && next[i].y < gray.rows;
                if (!ok) continue;
                points[kept] = next[i];
                reference[kept] = reference[i];
                wasCentral[kept] = wasCentral[i];
                kept++;
            }
            points.resize(kept);
            reference.resize(kept);
            wasCentral.resize(kept);
        } else {
            points.clear(); reference.clear(); wasCentral.clear();
        }
        previous = gray.clone();
        sharpness = measureSharpness(gray);
    }

    int centralTracked() const {
        int n = 0;
        for (bool c : wasCentral) n += c;
        return n;
    }

    float wasCentralPercent() const {
        return initialCentral == 0 ? 0.0f : 100.0f * centralTracked() / initialCentral;
    }

    bool processGray(const cv::Mat &gray) {
        if (initRequested) {
            start(gray);
            return initialCentral > 0;
        }
        track(gray);
        return initialCentral > 0 && wasCentralPercent() >= PASS_PERCENT;
    }
};

Tracker *tracker(JNIEnv *env, jobject self) {
    jclass cls = env->GetObjectClass(self);
    jlong ptr = env->GetLongField(self, env->GetFieldID(cls, "internalPointer", "J"));
    env->DeleteLocalRef(cls);
    return reinterpret_cast<Tracker *>(ptr);
}

}  // namespace

#define VP(name) Java_com_prirenia_doctorassistant_computer_1vision_VideoProcessor_##name
#define LOCKED(t) Tracker *t = tracker(env, self); std::lock_guard<std::mutex> guard(t->lock)

extern "C" {

JNIEXPORT jlong JNICALL VP(createNativeInstance)(JNIEnv *, jobject) {
    return reinterpret_cast<jlong>(new Tracker());
}

JNIEXPORT void JNICALL VP(destroyNativeInstance)(JNIEnv *env, jobject self) {
    delete tracker(env, self);
    jclass cls = env->GetObjectClass(self);
    env->SetLongField(self, env->GetFieldID(cls, "internalPointer", "J"), 0);
    env->DeleteLocalRef(cls);
}

// Tracking starts afresh (new points, new central set, new sharpness baseline) on the next frame.
JNIEXPORT void JNICALL VP(initPoints)(JNIEnv *env, jobject self) {
    LOCKED(t);
    t->initRequested = true;
}

JNIEXPORT void JNICALL VP(clearPoints)(JNIEnv *env, jobject self) {
    LOCKED(t);
    t->points.clear(); t->reference.clear(); t->wasCentral.clear();
    t->initialCentral = 0;
    t->initRequested = false;
}

JNIEXPORT jboolean JNICALL VP(processFrameGray)(JNIEnv *env, jobject self, jlong matAddr) {
    CV_JNI_TRY
        LOCKED(t);
        return t->processGray(cv_jni::mat(matAddr));
    CV_JNI_CATCH(env)
    return JNI_FALSE;
}

JNIEXPORT void JNICALL VP(processFrame)(JNIEnv *env, jobject self, jlong matAddr) {
    CV_JNI_TRY
        LOCKED(t);
        t->processGray(cv_jni::toGray(cv_jni::mat(matAddr)));
    CV_JNI_CATCH(env)
}

JNIEXPORT jboolean JNICALL VP(isTracking)(JNIEnv *env, jobject self) {
    LOCKED(t);
    return t->centralTracked() > 0 && t->wasCentralPercent() >= TRACKING_PERCENT;
}

JNIEXPORT jfloat JNICALL VP(getWasCentralPercent)(JNIEnv *env, jobject self) {
    LOCKED(t);
    return t->wasCentralPercent();
}

JNIEXPORT jboolean JNICALL VP(wasCentralPoint)(JNIEnv *env, jobject self, jint i) {
    LOCKED(t);
    return i >= 0 && i < (jint) t->wasCentral.size() && t->wasCentral[i];
}

JNIEXPORT jboolean JNICALL VP(isCentralPoint)(JNIEnv *env, jobject self, jint i) {
    LOCKED(t);
    return i >= 0 && i < (jint) t->points.size() && t->isCentral(t->points[i]);
}

// Root mean square of the points' movement since the last resetDisplacements.
JNIEXPORT jdouble JNICALL VP(calculateDisplacementStdev)(JNIEnv *env, jobject self) {
    LOCKED(t);
    if (t->points.empty()) return 0;
    double sum = 0;
    for (size_t i = 0; i < t->points.size(); i++) {
        cv::Point2f d = t->points[i] - t->reference[i];
        sum += d.x * d.x + d.y * d.y;
    }
    return std::sqrt(sum / t->points.size());
}

JNIEXPORT void JNICALL VP(resetDisplacements)(JNIEnv *env, jobject self) {
    LOCKED(t);
    t->reference = t->points;
}

// Width and height (as x and y) of the box around the central points still tracked.
JNIEXPORT jobject JNICALL VP(calculateWasCentralSize)(JNIEnv *env, jobject self) {
    LOCKED(t);
    std::vector<cv::Point2f> central;
    for (size_t i = 0; i < t->points.size(); i++)
        if (t->wasCentral[i]) central.push_back(t->points[i]);
    if (central.empty()) return cv_jni::newCvPoint(env, 0, 0);
    float minX = central[0].x, maxX = minX, minY = central[0].y, maxY = minY;
    for (auto &p : central) {
        minX = std::min(minX, p.x); maxX = std::max(maxX, p.x);
        minY = std::min(minY, p.y); maxY = std::max(maxY, p.y);
    }
    return cv_jni::newCvPoint(env, maxX - minX, maxY - minY);
}

JNIEXPORT jboolean JNICALL VP(isInFocus)(JNIEnv *env, jobject self) {
    LOCKED(t);
    return t->sharpness >= FOCUS_RATIO * t->initialSharpness;
}

JNIEXPORT jobject JNICALL VP(getScreenCenter)(JNIEnv *env, jobject self) {
    LOCKED(t);
    return cv_jni::newCvPoint(env, t->previous.cols / 2.0, t->previous.rows / 2.0);
}

JNIEXPORT jobjectArray JNICALL VP(getOpticalFlowPoints)(JNIEnv *env, jobject self) {
    LOCKED(t);
    return cv_jni::newCvPointArray(env, t->points);
}

// A vector of the given length from the frame centre towards the tracked target's centre; (0, 0)
// when there is no target or it sits in the centre.
JNIEXPORT jobject JNICALL VP(getRefocusVector)(JNIEnv *env, jobject self, jint length) {
    LOCKED(t);
    cv::Point2d sum(0, 0);
    int n = 0;
    for (size_t i = 0; i < t->points.size(); i++)
        if (t->wasCentral[i]) { sum += cv::Point2d(t->points[i]); n++; }
    if (n == 0) return cv_jni::newCvPoint(env, 0, 0);
    cv::Point2d d = sum / n - cv::Point2d(t->previous.cols / 2.0, t->previous.rows / 2.0);
    double norm = cv::norm(d);
    if (norm < 1e-9) return cv_jni::newCvPoint(env, 0, 0);
    return cv_jni::newCvPoint(env, d.x * length / norm, d.y * length / norm);
}

}  // extern "C"
