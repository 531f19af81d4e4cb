// Tasks made by a client and alarms, for the vCenter stand-in (see main.go).
package main

import (
	"fmt"
	"sync/atomic"
	"time"

	"github.com/vmware/govmomi/simulator"
	"github.com/vmware/govmomi/vim25/methods"
	"github.com/vmware/govmomi/vim25/mo"
	"github.com/vmware/govmomi/vim25/soap"
	"github.com/vmware/govmomi/vim25/types"
)

var (
	seq     int64
	content types.ServiceContent // set by main before setupManagers
	alarms  []*alarm             // guarded by mu
)

func nextRef(kind, prefix string) types.ManagedObjectReference {
	return types.ManagedObjectReference{Type: kind, Value: fmt.Sprintf("%s-%d", prefix, atomic.AddInt64(&seq, 1))}
}

type taskManager struct{ mo.TaskManager }
type clientTask struct{ mo.Task }
type alarmManager struct{ mo.AlarmManager }
type alarm struct{ mo.Alarm }

// setupManagers replaces the task and alarm managers by the stand-in's.
func setupManagers() {
	tm := simulator.Map.Get(*content.TaskManager).(*simulator.TaskManager)
	simulator.Map.Put(&taskManager{tm.TaskManager})
	am := &alarmManager{}
	am.Self = *content.AlarmManager
	simulator.Map.Put(am)
}

func (m *taskManager) CreateTask(ctx *simulator.Context, req *types.CreateTask) soap.HasFault {
	t := &clientTask{}
	t.Self = nextRef("Task", "task-c")
	name := ""
	if e, ok := simulator.Map.Get(req.Obj).(mo.Entity); ok {
		name = e.Entity().Name
	}
	obj := req.Obj
	t.Info = types.TaskInfo{Key: t.Self.Value, Task: t.Self, DescriptionId: req.TaskTypeId, Entity: &obj, EntityName: name,
		State: types.TaskInfoStateQueued, Cancelable: req.Cancelable, Reason: &types.TaskReasonUser{UserName: req.InitiatedBy},
		QueueTime: time.Now(), ParentTaskKey: req.ParentTaskKey, ActivationId: req.ActivationId, EventChainId: int32(atomic.AddInt64(&seq, 1))}
	simulator.Map.Put(t)
	// listed among the recent tasks, as vCenter does (the simulator's handler updates the replaced manager)
	simulator.Map.Update(m, []types.PropertyChange{{Name: "recentTask", Val: append(m.RecentTask, t.Self)}})
	return &methods.CreateTaskBody{Res: &types.CreateTaskResponse{Returnval: t.Info}}
}

// update changes the task's info and tells property collectors.
func (t *clientTask) update(f func(info *types.TaskInfo)) {
	info := t.Info
	f(&info)
	simulator.Map.Update(t, []types.PropertyChange{{Name: "info", Val: info}})
}

func (t *clientTask) SetTaskState(ctx *simulator.Context, req *types.SetTaskState) soap.HasFault {
	now := time.Now()
	t.update(func(info *types.TaskInfo) {
		info.State = req.State
		if info.StartTime == nil && req.State != types.TaskInfoStateQueued {
			info.StartTime = &now
		}
		if req.State == types.TaskInfoStateSuccess || req.State == types.TaskInfoStateError {
			info.CompleteTime, info.Result, info.Error = &now, req.Result, req.Fault
		}
	})
	return &methods.SetTaskStateBody{Res: &types.SetTaskStateResponse{}}
}

func (t *clientTask) UpdateProgress(ctx *simulator.Context, req *types.UpdateProgress) soap.HasFault {
	body := &methods.UpdateProgressBody{}
	if t.Info.State != types.TaskInfoStateRunning {
		body.Fault_ = simulator.Fault("task is not running", &types.InvalidState{})
		return body
	}
	t.update(func(info *types.TaskInfo) { info.Progress = req.PercentDone })
	body.Res = &types.UpdateProgressResponse{}
	return body
}

func (t *clientTask) SetTaskDescription(ctx *simulator.Context, req *types.SetTaskDescription) soap.HasFault {
	t.update(func(info *types.TaskInfo) { info.Description = &req.Description })
	return &methods.SetTaskDescriptionBody{Res: &types.SetTaskDescriptionResponse{}}
}

// alarmsOn gives the alarms defined on entity.
func alarmsOn(entity types.ManagedObjectReference) []*alarm {
	var list []*alarm
	for _, a := range alarms {
		if a.Info.Entity == entity {
			list = append(list, a)
		}
	}
	return list
}

func checkName(entity types.ManagedObjectReference, spec *types.AlarmSpec, self *alarm) *soap.Fault {
	if spec.Name == "" || len(spec.Name) > 80 {
		return simulator.Fault("bad alarm name", &types.InvalidName{Name: spec.Name, Entity: &entity})
	}
	for _, a := range alarmsOn(entity) {
		if a != self && a.Info.Name == spec.Name {
			return simulator.Fault("alarm "+spec.Name+" exists", &types.DuplicateName{Name: spec.Name, Object: a.Self})
		}
	}
	return nil
}

func (m *alarmManager) CreateAlarm(ctx *simulator.Context, req *types.CreateAlarm) soap.HasFault {
	mu.Lock()
	defer mu.Unlock()
	body := &methods.CreateAlarmBody{}
	spec := req.Spec.GetAlarmSpec()
	if body.Fault_ = checkName(req.Entity, spec, nil); body.Fault_ != nil {
		return body
	}
	a := &alarm{}
	a.Self = nextRef("Alarm", "alarm")
	a.Info = types.AlarmInfo{AlarmSpec: *spec, Key: a.Self.Value, Alarm: a.Self, Entity: req.Entity,
		LastModifiedTime: time.Now(), LastModifiedUser: ctx.Session.UserName}
	simulator.Map.Put(a)
	alarms = append(alarms, a)
	body.Res = &types.CreateAlarmResponse{Returnval: a.Self}
	return body
}

func (m *alarmManager) GetAlarm(ctx *simulator.Context, req *types.GetAlarm) soap.HasFault {
	mu.Lock()
	defer mu.Unlock()
	entity := content.RootFolder
	if req.Entity != nil {
		entity = *req.Entity
	}
	var refs []types.ManagedObjectReference
	for _, a := range alarmsOn(entity) {
		refs = append(refs, a.Self)
	}
	return &methods.GetAlarmBody{Res: &types.GetAlarmResponse{Returnval: refs}}
}

func (a *alarm) ReconfigureAlarm(ctx *simulator.Context, req *types.ReconfigureAlarm) soap.HasFault {
	mu.Lock()
	defer mu.Unlock()
	body := &methods.ReconfigureAlarmBody{}
	spec := req.Spec.GetAlarmSpec()
	if body.Fault_ = checkName(a.Info.Entity, spec, a); body.Fault_ != nil {
		return body
	}
	info := a.Info
	info.AlarmSpec, info.LastModifiedTime, info.LastModifiedUser = *spec, time.Now(), ctx.Session.UserName
	simulator.Map.Update(a, []types.PropertyChange{{Name: "info", Val: info}})
	body.Res = &types.ReconfigureAlarmResponse{}
	return body
}

func (a *alarm) RemoveAlarm(ctx *simulator.Context, req *types.RemoveAlarm) soap.HasFault {
	mu.Lock()
	defer mu.Unlock()
	for i, o := range alarms {
		if o == a {
			alarms = append(alarms[:i], alarms[i+1:]...)
			break
		}
	}
	simulator.Map.Remove(a.Self)
	return &methods.RemoveAlarmBody{Res: &types.RemoveAlarmResponse{}}
}
