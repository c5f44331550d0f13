/*
 * Builds protobuf requests for the question screens (the all-questions feed, posting a question,
 * the user's own questions, a question's answers and the department list) and attaches to each a
 * callback that handles the parsed response. Each public method builds its request with
 * HYBusiness.executeRequest, gets a tokened result model from createSenderRequestModel and pairs
 * callback and request through senderService, then returns that model. The callbacks merge
 * response data into the caller's cache bean and rewrite the matching local table through the
 * shared static sqlOperation. A callback returning false makes HYReceiveTask mark the response
 * entity as an error.
 */
package com.j1.wireless.sender;

import android.content.Context;

import com.j1.healthcare.patient.business.SQLOperateImpl;
import com.j1.healthcare.patient.utils.AppContextObject;
import com.j1.healthcare.patient.utils.Constants;
import com.j1.pb.model.HYDoctor;
import com.j1.pb.model.HYQuestion;
import com.j1.wireless.Business.HYBusiness;
import com.j1.wireless.Business.HYRequestEntity;
import com.j1.wireless.viewcache.HYAllQuesCacheBean;
import com.j1.wireless.viewcache.HYPostQuesCacheBean;
import com.j1.wireless.viewcache.HYQuesDetailCacheBean;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.lidroid.xutils.util.LogUtils;

import java.util.List;

public class HYQuestionSender extends HYSender {
	/**
	 * Shared by every save helper; each helper logs a warning and stores nothing if it is null.
	 */
	private static SQLOperateImpl sqlOperation;
	static {
		// Runs once when the class loads, so the database helper is built from whatever
		// AppContextObject.appContext holds after shareInstance() has been called.
		AppContextObject.shareInstance();
		Context appContext = AppContextObject.appContext;
		sqlOperation = new SQLOperateImpl(appContext);
	}

	/**
	 * Requests the next page of all questions after those already in cacheBean.questionList; an
	 * empty list sends no start id and so asks for the first page. For example, with cached ids
	 * [a, b, c] the request carries start id c. A null condition leaves the show condition unset.
	 */
	public static HYSenderResultModel senderAllQues(
			final HYAllQuesCacheBean cacheBean, String condition) {
		final HYQuestion.AllQuestionRequest.Builder requestBuilder = HYQuestion.AllQuestionRequest.newBuilder();
		if (condition != null) {
			requestBuilder.setShowCondition(condition);
		}
		String startId = null;
		final String endId = null;
		int questionSize = cacheBean.questionList.size();

		if (questionSize == 0) {
			startId = null;
		} else {
			// 以已缓存列表中最后一条的id作为起始id继续请求
			startId = cacheBean.questionList.get(questionSize - 1).getId();
		}
		if (startId != null) {
			requestBuilder.setStartId(startId);
		}
		if (endId != null) {
			requestBuilder.setEndId(endId);
		}

		final HYQuestion.AllQuestionRequest allQuesRequest = requestBuilder
				.build();
		final HYRequestEntity entity = HYBusiness.shareInstance()
				.executeRequest(allQuesRequest);

		HYSenderResultModel resultModel = HYSender
				.createSenderRequestModel(entity);
		// Runs when the response has been received and parsed; its return value decides whether
		// the response entity is flagged as an error.
		HYSenderCallBack callBack = new HYSenderCallBack() {
			@Override
			public boolean senderSuccess(HYReceiveTask task) {
				boolean isOk = true;
				HYQuestion.AllQuestionResponse allquesResponse = (HYQuestion.AllQuestionResponse) task.responseEntity.entity;
				// A non-zero status is a server-side failure: the server's message becomes the
				// error text and the cache is left untouched.
				if (allquesResponse.getStatus() != 0) {
					task.responseEntity.errorTitle = "提示";
					task.responseEntity.errorInfo = allquesResponse.getMsg();
					isOk = false;
				} else {
					// An empty page on a non-empty cache is treated as the end of the list: errNo
					// -2 with a "no more data" notice, returning false, and nothing is stored.
					if (allquesResponse.getQuestionCount() == 0) {
						task.responseEntity.errorTitle = "提示";
						task.responseEntity.errorInfo = "数据已经加载完毕.";
						task.responseEntity.errNo = -2;
						isOk = false;
						// An empty first page is still a success: the doctor is kept and the save
						// call clears the stored questions, because the list it writes is empty.
						if (cacheBean.questionList.size() == 0) {
							cacheBean.myDoctor = allquesResponse.getDoctor();
							isOk = true;
							saveAllQuestionToDb(cacheBean.questionList,
									cacheBean.myDoctor);
						}
					} else {
						// New questions are appended, never replacing the cache, and the whole
						// merged list is then rewritten to the table.
						cacheBean.questionList.addAll(allquesResponse
								.getQuestionList());
						cacheBean.myDoctor = allquesResponse.getDoctor();
						saveAllQuestionToDb(cacheBean.questionList,
								cacheBean.myDoctor);
					}
				}
				return isOk;
			}

			@Override
			public boolean senderFailure(HYReceiveTask task) {
				return false;
			}
		};
		senderService(resultModel, callBack, entity);
		return resultModel;
	}

	/**
	 * Replaces the stored all-questions rows with the head of questionList, each row holding the
	 * question id, the serialized question and the serialized doctor (null when there is no
	 * doctor).
	 */
	private static void saveAllQuestionToDb(List<HYQuestion.SingleQuestion> questionList,
			HYDoctor.Doctor doctor) {
		if (sqlOperation == null || questionList == null) {
			LogUtils.w("没有成功缓存all question数据");
			return;
		}
		// The table is cleared first, so after this call it holds only rows from this list; an
		// empty list leaves it empty.
		sqlOperation.delete(sqlOperation.DELETE_QUESTIONS_SQL);
		for (int i = 0; i < questionList.size(); i++) {
			// Indexes 0 through Constants.PAGE_SIZE inclusive are written, and the loop stops at
			// the first index past that.
			if (i <= Constants.PAGE_SIZE) {
				HYQuestion.SingleQuestion question = questionList.get(i);
				byte[] questionValue = question.toByteArray();
				byte[] doctorValue;
				if (doctor == null) {
					doctorValue = null;
				} else {
					doctorValue = doctor.toByteArray();
				}
				Object[] objects = { question.getId(), questionValue,
						doctorValue };
				sqlOperation.insert(SQLOperateImpl.INSERT_QUESTION_SQL, objects);
			} else {
				break;
			}
		}
	}

	/**
	 * Sends a new question built from whichever cacheBean fields are set; a null cacheBean sends
	 * an empty request. The callback only checks the status and changes no cache or table.
	 */
	public static HYSenderResultModel senderPostQuestion(
			HYPostQuesCacheBean cacheBean) {
		final HYQuestion.PostQuestionRequest.Builder requestBuilder = HYQuestion.PostQuestionRequest
				.newBuilder();
		if (cacheBean != null) {
			if (cacheBean.quesInfo != null) {
				requestBuilder.setQuestionInfo(cacheBean.quesInfo);
			}
			if (cacheBean.sex != null) {
				requestBuilder.setSex(cacheBean.sex);
			}
			// An age of -1 means no age was given, so the field is left out of the request.
			if (cacheBean.age != -1) {
				requestBuilder.setAge(cacheBean.age);
			}
			if (cacheBean.department != null) {
				requestBuilder.setDepartment(cacheBean.department);
			}
			if (cacheBean.quesImg != null) {
				requestBuilder.setQuestionImg(cacheBean.quesImg);
			}
		}
		final HYQuestion.PostQuestionRequest postquesRequest = requestBuilder
				.build();
		final HYRequestEntity entity = HYBusiness.shareInstance()
				.executeRequest(postquesRequest);

		HYSenderResultModel resultMode = createSenderRequestModel(entity);
		HYSenderCallBack callBack = new HYSenderCallBack() {

			@Override
			public boolean senderSuccess(HYReceiveTask task) {
				boolean isOk = true;
				HYQuestion.PostQuestionResponse postquesResponse = (HYQuestion.PostQuestionResponse) task.responseEntity.entity;
				if (postquesResponse.getStatus() != 0) {
					task.responseEntity.errorTitle = "提示";
					task.responseEntity.errorInfo = postquesResponse.getMsg();
					isOk = false;
				}
				return isOk;
			}

			@Override
			public boolean senderFailure(HYReceiveTask task) {
				return false;
			}
		};
		senderService(resultMode, callBack, entity);
		return resultMode;
	}

	public static HYSenderResultModel senderMyQues(
			final HYUserSessionCacheBean cacheBean, int useId, String condition) {
		final HYQuestion.GetMyQuestionRequest.Builder myQuesReBuilder = HYQuestion.GetMyQuestionRequest
				.newBuilder();
		// A userId of -1 leaves the user id out of the request.
		if (useId != -1) {
			myQuesReBuilder.setUserId(useId);
		}
		if (condition != null) {
			myQuesReBuilder.setShowCondition(condition);
		}

		String startId = null;
		final String endId = null;
		// Paging works as in senderAllQues: the last cached id becomes the start id, and an empty
		// list asks for the first page.
		int questionSize = cacheBean.myQuestionList.size();
		if (questionSize == 0) {
			startId = null;
		} else {
			startId = cacheBean.myQuestionList.get(questionSize - 1).getId();
		}
		if (startId != null) {
			myQuesReBuilder.setStartId(startId);
		}
		if (endId != null) {
			myQuesReBuilder.setEndId(endId);
		}
		final HYQuestion.GetMyQuestionRequest myQuesRequest = myQuesReBuilder
				.build();

		final HYRequestEntity entity = HYBusiness.shareInstance()
				.executeRequest(myQuesRequest);
		HYSenderResultModel resultModel = createSenderRequestModel(entity);
		HYSenderCallBack callBack = new HYSenderCallBack() {

			@Override
			public boolean senderSuccess(HYReceiveTask task) {
				boolean isOk = true;
				HYQuestion.GetMyQuestionResponse myQuesResponse = (HYQuestion.GetMyQuestionResponse) task.responseEntity.entity;
				if (myQuesResponse.getStatus() != 0) {
					task.responseEntity.errorTitle = "提示";
					task.responseEntity.errorInfo = myQuesResponse.getMsg();
					isOk = false;
				} else {
					if (myQuesResponse.getQuestionCount() == 0) {
						task.responseEntity.errorTitle = "提示";
						task.responseEntity.errorInfo = "数据已经加载完毕.";
						task.responseEntity.errNo = -2;
						isOk = false;

						// An empty first page means the user has no questions: it counts as
						// success and the stored my-question rows are deleted, leaving the
						// in-memory list empty.
						if (cacheBean.myQuestionList.size() == 0) {
							isOk = true;
							// 清除本地数据
							sqlOperation
									.delete(sqlOperation.DELETE_MYQUESTION_SQL);
						}
					} else {
						// a first page replaces what another screen's refresh of this shared list added
						if (!myQuesRequest.hasStartId()) {
							// hasStartId is fixed when the request is built, so this tests whether
							// the list was empty at send time; if it has been filled since, it is
							// cleared before this page is added.
							cacheBean.myQuestionList.clear();
						}
						cacheBean.myQuestionList.addAll(myQuesResponse
								.getQuestionList());
						saveMyQuestionToDb(cacheBean.myQuestionList);
					}
				}
				return isOk;
			}

			@Override
			public boolean senderFailure(HYReceiveTask task) {
				return false;
			}
		};
		senderService(resultModel, callBack, entity);
		return resultModel;
	}

	/**
	 * Rewrites the my-question table from the head of the list with the same index bound as
	 * saveAllQuestionToDb; each row is the question id and the serialized question, with no
	 * doctor.
	 */
	private static void saveMyQuestionToDb(List<HYQuestion.SingleQuestion> questinList) {
		if (sqlOperation == null || questinList == null) {
			LogUtils.w("没有成功缓存 my question数据");
			return;
		}
		sqlOperation.delete(sqlOperation.DELETE_MYQUESTION_SQL);
		for (int i = 0; i < questinList.size(); i++) {
			if (i <= Constants.PAGE_SIZE) {
				HYQuestion.SingleQuestion question = questinList.get(i);
				byte[] questionByte = question.toByteArray();
				sqlOperation.insert(sqlOperation.INSERT_MYQUESTION_SQL,
						new Object[] { question.getId(), questionByte });
			} else {
				break;
			}
		}
	}

	/**
	 * Loads the answers of one question; questionId must be non-null, since generated protobuf
	 * setters reject null. Answers are appended to cacheBean.answerList and the question itself is
	 * kept in cacheBean.singleQuestion.
	 */
	public static HYSenderResultModel senderQuesDetail(
			final HYQuesDetailCacheBean cacheBean, String questionId) {
		HYQuestion.GetQuestionDetailRequest.Builder quesDetailBuilder = HYQuestion.GetQuestionDetailRequest
				.newBuilder();
		quesDetailBuilder.setQuestionId(questionId);

		final HYQuestion.GetQuestionDetailRequest quesDetailRequest = quesDetailBuilder
				.build();
		final HYRequestEntity entity = HYBusiness.shareInstance()
				.executeRequest(quesDetailRequest);
		HYSenderResultModel resultModel = createSenderRequestModel(entity);

		HYSenderCallBack callBack = new HYSenderCallBack() {

			@Override
			public boolean senderSuccess(HYReceiveTask task) {
				boolean isOk = true;
				HYQuestion.GetQuestionDetailResponse quesDetailResponse = (HYQuestion.GetQuestionDetailResponse) task.responseEntity.entity;
				if (quesDetailResponse.getStatus() != 0) {
					task.responseEntity.errorTitle = "提示";
					task.responseEntity.errorInfo = quesDetailResponse.getMsg();
					isOk = false;
				} else {
					// As in the other list loaders, no answers on a non-empty answer list is the
					// end of the data (errNo -2, returns false); on an empty list it succeeds and
					// still records the question.
					if (quesDetailResponse.getAnswerCount() == 0) {
						task.responseEntity.errorTitle = "提示";
						task.responseEntity.errorInfo = "数据已经加载完毕.";
						task.responseEntity.errNo = -2;
						isOk = false;
						if (cacheBean.answerList.size() == 0) {
							isOk = true;
							cacheBean.singleQuestion = quesDetailResponse
									.getQuestion();
							saveAllAnswerToDb(cacheBean.answerList,
									cacheBean.singleQuestion);
						}
					} else {
						cacheBean.answerList.addAll(quesDetailResponse
								.getAnswerList());
						cacheBean.singleQuestion = quesDetailResponse
								.getQuestion();
						saveAllAnswerToDb(cacheBean.answerList,
								cacheBean.singleQuestion);
					}
				}
				return isOk;
			}

			@Override
			public boolean senderFailure(HYReceiveTask task) {
				return false;
			}
		};
		senderService(resultModel, callBack, entity);
		return resultModel;
	}

	/**
	 * Writes one row per answer, each repeating the question id and serialized question beside the
	 * serialized answer, up to index Constants.PAGE_SIZE inclusive. With no answers the table is
	 * only cleared, so the question itself is not stored.
	 */
	private static void saveAllAnswerToDb(List<HYQuestion.SingleAnswer> answerList,
			HYQuestion.SingleQuestion question) {
		if (sqlOperation == null || answerList == null || question == null) {
			LogUtils.w("没有成功缓存 single question数据");
			return;
		}
		sqlOperation.delete(sqlOperation.DELETE_QUESTION_DETAIL_SQL);
		for (int i = 0; i < answerList.size(); i++) {
			if (i <= Constants.PAGE_SIZE) {
				HYQuestion.SingleAnswer answer = answerList.get(i);
				byte[] answerByte = answer.toByteArray();
				byte[] questionByte = question.toByteArray();
				String questionId = question.getId();
				Object[] objects = { questionId, questionByte, answerByte };
				sqlOperation.insert(
						SQLOperateImpl.INSERT_QUESTION_DETAIL_SQL, objects);
			} else {
				break;
			}
		}
	}

	/**
	 * Fetches the department list with an empty request, then appends the result to
	 * cacheBean.departmentList and rewrites the department table from it.
	 */
	public static HYSenderResultModel senderDepartment(
			final HYUserSessionCacheBean cacheBean) {
		HYQuestion.GetDepartmentRequest.Builder departmentBuilder = HYQuestion.GetDepartmentRequest
				.newBuilder();
		final HYQuestion.GetDepartmentRequest departmentRequest = departmentBuilder
				.build();
		final HYRequestEntity entity = HYBusiness.shareInstance()
				.executeRequest(departmentRequest);
		HYSenderResultModel resultModel = createSenderRequestModel(entity);

		HYSenderCallBack callBack = new HYSenderCallBack() {

			@Override
			public boolean senderSuccess(HYReceiveTask task) {
				boolean isOk = true;
				HYQuestion.GetDepartmentResponse departmentResponse = (HYQuestion.GetDepartmentResponse) task.responseEntity.entity;
				if (departmentResponse.getStatus() != 0) {
					task.responseEntity.errorTitle = "提示";
					task.responseEntity.errorInfo = departmentResponse.getMsg();
					isOk = false;
				} else {
					// Appends to whatever departmentList already holds, and the table is then
					// rebuilt from that whole list.
					cacheBean.departmentList.addAll(departmentResponse
							.getDepartmentListList());
					saveDepartmentToDb(cacheBean.departmentList);
				}
				return isOk;
			}

			@Override
			public boolean senderFailure(HYReceiveTask task) {
				return false;
			}
		};
		senderService(resultModel, callBack, entity);
		return resultModel;
	}

	private static void saveDepartmentToDb(List<HYQuestion.Department> departmentList) {
		if (sqlOperation == null || departmentList == null) {
			LogUtils.w("没有成功缓存 department数据");
			return;
		}
		sqlOperation.delete(sqlOperation.DELETE_DEPARTMENT_SQL);
		// Unlike the question tables, every department is written, with no page-size bound.
		for (HYQuestion.Department department : departmentList) {
			byte[] departmentByte = department.toByteArray();
			sqlOperation.insert(SQLOperateImpl.INSERT_DEPARTMENT_SQL,
					new Object[] { departmentByte });
		}
	}
}
